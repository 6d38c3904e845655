/*
 * Builds m_2 objects from seven stored fields: each call to get() calls get() on every field, in
 * constructor order, and passes the results to newInstance, which calls the m_2 constructor.
 * create and the constructor do the same thing, and newInstance can be called directly when the
 * seven values are already at hand.
 */
package app.factory;

import app.analytics.i2_2;
import app.analytics.n_2;
import app.analytics.r2_2;
import app.analytics.s_2;
import app.analytics.t_2;
import installations.state.g_2;
import app.factory.m_2;
import ri.b_2;
import yn.a_2;

import java.util.concurrent.Executor;

public final class ServiceFactory implements b_2<m_2> {

	public final a_2<i2_2> eventGdtProvider;
	public final a_2<r2_2> idProvider;
	public final a_2<n_2> loggerProvider;
	public final a_2<g_2> tokenProvider;
	public final a_2<t_2> syncProvider;
	public final a_2<s_2> storageProvider;
	public final a_2<Executor> executorProvider;

	public ServiceFactory(a_2<i2_2> eventGdt_, a_2<r2_2> idProvider_, a_2<n_2> logger_, a_2<g_2> tokenProvider_, a_2<t_2> sync_, a_2<s_2> storage_, a_2<Executor> executor_) {
		this.eventGdtProvider = eventGdt_;
		this.idProvider = idProvider_;
		this.loggerProvider = logger_;
		this.tokenProvider = tokenProvider_;
		this.syncProvider = sync_;
		this.storageProvider = storage_;
		this.executorProvider = executor_;
	}

	public static ServiceFactory create(a_2<i2_2> eventGdt_, a_2<r2_2> idProvider_, a_2<n_2> logger_, a_2<g_2> tokenProvider_, a_2<t_2> sync_, a_2<s_2> storage_, a_2<Executor> executor_) {
		return new ServiceFactory(eventGdt_, idProvider_, logger_, tokenProvider_, sync_, storage_, executor_);
	}

	/**
	 * Argument order must match the m_2 constructor, since all seven are passed straight through.
	 */
	public static m_2 newInstance(i2_2 eventGdt_, r2_2 idProvider_, n_2 logger_, g_2 tokenProvider_, t_2 sync_, s_2 storage_, Executor executor_) {
		return new m_2(eventGdt_, idProvider_, logger_, tokenProvider_, sync_, storage_, executor_);
	}

	/**
	 * A new m_2 is made on every call, and the seven values are fetched at call time rather than
	 * when the factory was built.
	 */
	@Override
	public m_2 get() {
		return newInstance(this.eventGdtProvider.get(), this.idProvider.get(), this.loggerProvider.get(), this.tokenProvider.get(), this.syncProvider.get(), this.storageProvider.get(), this.executorProvider.get());
	}
}
