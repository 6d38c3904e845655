/*
 * Hands out executors: one lazily built shared elastic pool, fresh elastic pools, and one-thread
 * schedulers.
 */
@file:JvmName("AFExecutorsSDK")

package com.appsflyer.internal

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit

// Shared pool, created on first use.
private val sharedExecutorLazy = lazy { newElasticExecutor() }

// 1 to 4 threads; idle threads, the core one included, end after 30 seconds.
fun newElasticExecutor(): ExecutorService = ElasticThreadPool(
    corePoolSize = 1,
    maximumPoolSize = 4,
    keepAliveTime = 30L,
    unit = TimeUnit.SECONDS,
    workQueue = SynchronousQueue<Runnable>()
).apply { allowCoreThreadTimeOut(true) } as ExecutorService

/**
 * Every call returns the same pool; the default lazy delegate is synchronized, so concurrent first
 * calls still create only one.
 */
fun sharedExecutor(): ExecutorService = sharedExecutorLazy.value as ExecutorService

/**
 * Each call makes a new scheduler with one core thread, which the caller must shut down.
 */
fun newScheduledExecutor(): ScheduledExecutorService = Executors.newScheduledThreadPool(1)

/**
 * Also new per call, but wrapped so its one thread cannot be reconfigured.
 */
fun newSingleThreadScheduledExecutor(): ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
