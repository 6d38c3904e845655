/*
 * Keeps a per-hash cache of items and fetches missing ones in batches through the subclass's
 * fetchItems. load returns whatever is cached and, while started, queues the key's hash at the
 * front of mPendingSpecs and posts a tick on mHandler. tick sends up to maxBatchSize queued specs,
 * or an empty list when a fetch-all is wanted, and merges the response into mEntries. Its
 * doFinally posts the next tick, so the queue drains one request at a time. Nothing is fetched
 * until start is called, and stop cancels the in-flight request and drops the queue but keeps
 * mEntries.
 */
package il.co.eltevik.lupagroupa;

import android.os.Handler;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import io.reactivex.rxjava3.disposables.Disposable;

import scheduling.Schedulers;

import reactive.Single;

/**
 * Subclasses supply hashing, key comparison and fetching. mEntries, mPendingSpecs,
 * mScheduledHashes and the m-flags are shared by load, tick and the request callbacks.
 * mScheduledHashes holds the same hashes as mPendingSpecs so that load can check membership
 * without scanning the list.
 */
public abstract class ListUiResMgrImplAbs<HashT, KeyT, ItemT> implements ItemProvider<HashT, KeyT, ItemT>
{
	// callback for fetched items - can be null
	public final ResultCallback<HashT, ItemT> listener;

	// whether start() asks for all items
	public final boolean getAllOnStart;

	// user friendly name - for debugging
	public final String name;

	// max number of items fetched in one request
	public final int maxBatchSize;


	/**
	 * Cached state for one hash. pair.first is the key; it is null for entries created from a
	 * response that no queued spec asked for, until a later load supplies one.
	 */
	public static class Entry<HashT, KeyT, ItemT>
	{
		public Pair<KeyT, HashT> pair;
		public ItemT item;
		public DataStatus status;
	}

	public enum DataStatus
	{
		NOT_YET,     // we don't know yet
		OK,          // data exists
		MISSING,     // we know there's no data
		FAILED,      // getting data from server failed
	}


	public ListUiResMgrImplAbs(
		ResultCallback<HashT, ItemT> listener,
		boolean getAllOnStart,
		int maxBatchSize,
		String name)
	{
		this.name = name;
		this.getAllOnStart = getAllOnStart;

		// Clamped so a batch always has room for at least one spec: 0 or -5 becomes 1.
		this.maxBatchSize = Math.max(maxBatchSize, 1);

		this.listener = listener;
	}


	/**
	 * Must return a Single of hash-to-item results for the given specs. An empty list is what tick
	 * sends in fetch-all mode, and returning null makes tick drop all queued work.
	 */
	public abstract Single<? extends Map<HashT, ItemT>> fetchItems(List<Pair<KeyT, HashT>> specs);


	public abstract HashT hashOf(KeyT key);
	public abstract boolean keysMatch(KeyT key1, KeyT key2);
	public abstract boolean isKeyValid(KeyT key);

	/**
	 * Returns the cached item, or null when the key is null or invalid, when hashOf gives null, or
	 * when nothing is cached yet. A fetch queued here only reaches the caller later, through
	 * listener.
	 */
	@Override
	public ItemT load(KeyT key, boolean dontCheckServer)
	{
		ItemT item = null;

		if (key == null)
		{
			Loggy.debug("ListUiResMgrImplAbs", "get2: [" + name + "] no key");
		}
		else
		if (isKeyValid(key))
		{
			HashT hash = hashOf(key);

			if (hash == null)
			{
				Loggy.debug("ListUiResMgrImplAbs", "get2: [" + name + "] no hash for key: " + key);
			}
			else
			{
				Pair<KeyT, HashT> pair = new Pair<>(key, hash);

				Entry<HashT, KeyT, ItemT> entry = mEntries.get(pair.second);

				// Nothing is queued while stopped or while a fetch-all is pending; in both cases
				// only the cached item is returned.
				if (mStarted && ! mCheckAll)
				{
					// a known entry may make fetching unnecessary
					boolean skip = false;

					// With dontCheckServer true the status is not consulted and the hash is always
					// queued. Otherwise FAILED and MISSING entries are not retried until start
					// resets them. An OK entry is queued only when the new key is a different
					// object for which keysMatch returns true, and NOT_YET entries are queued
					// again, which moves them forward.
					if (entry != null && ! dontCheckServer)
					{
						// Entries created from unrequested responses have no key yet, so they
						// adopt this one.
						if (entry.pair.first == null)
						{
							entry.pair = pair;
						}

						skip =
							entry.status == DataStatus.FAILED
							||
							entry.status == DataStatus.MISSING
							||
							(
								entry.status == DataStatus.OK
								&&
								(
									pair.first == entry.pair.first
									||
									! keysMatch(pair.first, entry.pair.first)
								)
							);
					}

					if ( ! skip)
					{
						// if it's not in pending - add it, if it is in pending - prioritize it
						if (mScheduledHashes.contains(pair.second))
						{
							boolean notFound = false;

							int i=0;

							while (
								i < mPendingSpecs.size()
								&&
								! Objects.equals(pair.second, mPendingSpecs.get(i).second))
							{
								i++;
							}

							if (i > 0)
							{
								if (i >= mPendingSpecs.size())
								{
									// item was in the scheduled list but not in the pending list
									// funny - get a message, but move on
									notFound = true;
								}
								else
								{
									mPendingSpecs.remove(i);
								}

								mPendingSpecs.add(0, pair);

								Loggy.debug("ListUiResMgrImplAbs", "get2: [" + name + "] prioritized hash: " + pair.second +
									(notFound ? " - funny - spec was missing" : ""));
							}
							else
							{
								// just override contents with a newer value (keys pair might have things that are not equal with the one in the spec)
								mPendingSpecs.set(0, pair);
							}
						}
						else
						{
							mPendingSpecs.add(0, pair);
							mScheduledHashes.add(pair.second);

							Loggy.debug("ListUiResMgrImplAbs", "get2: [" + name + "] scheduled hash: " + pair.second);
						}

						// A NOT_YET placeholder lets later loads see that the hash is known, and
						// lets the response handlers mark it FAILED or MISSING.
						if (entry == null)
						{
							entry = new Entry<>();
							entry.pair = pair;
							entry.status = DataStatus.NOT_YET;

							mEntries.put(pair.second, entry);
						}

						// Only one tick is posted at a time. If a request is in flight, its
						// doFinally posts the next tick, which picks this spec up.
						if ( ! tickPending() && ! hasRequest())
						{
							scheduleTick();
						}
					}
				}

				if (entry != null)
				{
					item = entry.item;
				}
			}
		}

		return item;
	}

	public final void clearPending()
	{
		mScheduledHashes.clear();
		mPendingSpecs.clear();

		mCheckAll = false;
	}

	/**
	 * Runs from mHandler. Clearing mTickPending first lets work queued during this tick post
	 * another one. Nothing is sent while a request is in flight, so only one fetch runs at a time.
	 */
	public final void tick()
	{
		Loggy.debug("ListUiResMgrImplAbs", "doTick: [" + name + "] s: " + mStarted + " r: " + (mPendingRequest != null) + " pga: " + mCheckAll + " p.cnt: " + mPendingSpecs.size());

		mTickPending = false;

		if (mStarted)
		{
			if (mPendingRequest == null && hasWork())
			{
				List<Pair<KeyT, HashT>> specs = new ArrayList<>();

				if ( ! mCheckAll)
				{
					// Takes the front of the queue, where load puts the most recent asks. With
					// maxBatchSize 3 and 5 pending specs, the first 3 go now and the other 2 go on
					// the tick posted after this request finishes. In fetch-all mode specs stays
					// empty.
					int history = Math.min(mPendingSpecs.size(), maxBatchSize);

					for (int i=0; i < history; i++)
					{
						specs.add(mPendingSpecs.get(i));
					}
				}

				try
				{
					final FetchRequest<HashT, KeyT> request = new FetchRequest<>();

					Single<? extends Map<HashT, ItemT>> single = fetchItems(specs);

					if (single == null)
					{
						Loggy.debug("ListUiResMgrImplAbs", "doTick: [" + name + "] doGetItems -> null, specs were: " + specsToString(specs, true));
					}
					else
					{
						request.addSpecs(specs);

						// Each callback first checks mPendingRequest == request, so a request that
						// was cancelled or replaced in the meantime leaves the shared state alone.
						request.disposable = single
							.subscribeOn(Schedulers.io())
							.onErrorResumeNext(
								throwable ->
								{
									if (mPendingRequest != request)
									{
										return Single.never();
									}

									Loggy.debugThrowable("ListUiResMgrImplAbs",  "doTick: [" + name + "] error, specs were: " + specsToString(request.specs, true), throwable);

									// Only NOT_YET entries become FAILED, so an item already
									// cached as OK keeps its data after a failed refresh. The
									// error is then swallowed by returning an empty Single.
									for (Pair<KeyT, HashT> spec : request.specs)
									{
										Entry<HashT, KeyT, ItemT> entry = mEntries.get(spec.second);

										if (entry != null && entry.status == DataStatus.NOT_YET)
										{
											entry.status = DataStatus.FAILED;
										}
									}

									return Single.empty();
								}
							)
							.doOnSuccess(
								responses ->
								{
									if (mPendingRequest != request)
									{
										return;
									}

									Map<HashT, Entry<HashT, KeyT, ItemT>> tempEntries = new HashMap<>();

									int nullItemCount = 0;
									int nullHashCount = 0;

									if (responses != null)
									{
										for (Map.Entry<HashT, ItemT> responseEntry : responses.entrySet())
										{
											HashT hash = responseEntry.getKey();
											ItemT item = responseEntry.getValue();

											// Null items are counted and dropped. A null hash is
											// counted but still stored, since HashMap accepts a
											// null key.
											if (item ==null)
											{
												nullItemCount++;
											}
											else
											{
												if (hash == null)
												{
													nullHashCount++;
												}

												Entry<HashT, KeyT, ItemT> entry = new Entry<>();

												entry.pair = new Pair<>(null, hash);
												entry.item = item;
												entry.status = DataStatus.OK;

												tempEntries.put(entry.pair.second, entry);
											}
										}
									}

									Map<HashT, ItemT> finalResult = new HashMap<>();

									Set<HashT> found = new HashSet<>();
									Set<HashT> missed = new HashSet<>();
									Set<HashT> unwanted = new HashSet<>();

									// Example: specs a, b, c and response {a: x, d: y} give found
									// {a}, missed {b, c} and unwanted {d}. a gets its spec key, d
									// is kept with a null key, and b and c become MISSING. With no
									// specs (fetch-all) all three sets stay empty, so nothing is
									// marked MISSING.
									if (request.specs.size() > 0)
									{
										// match the fetched items against the requested specs
										// based on the hash-set - we know if we have what we expect

										Set<HashT> wanted = new HashSet<>();

										for (Pair<KeyT, HashT> spec : request.specs)
										{
											wanted.add(spec.second);

											Entry<HashT, KeyT, ItemT> tempEntry = tempEntries.get(spec.second);

											if (tempEntry == null)
											{
												missed.add(spec.second);
											}
											else
											{
												found.add(spec.second);

												tempEntry.pair = spec;
											}
										}

										unwanted.addAll(tempEntries.keySet());
										unwanted.removeAll(wanted);
									}

									int foundCnt = found.size();
									int missedCnt = missed.size();
									int unwantedCnt = unwanted.size();

									for (Map.Entry<HashT, Entry<HashT, KeyT, ItemT>> tempEntryEntry : tempEntries.entrySet())
									{
										Entry<HashT, KeyT, ItemT> entry = tempEntryEntry.getValue();

										finalResult.put(entry.pair.second, entry.item);

										Entry<HashT, KeyT, ItemT> oldEntry = mEntries.get(entry.pair.second);

										// Existing entries are updated in place, and keep their
										// key when the response had none, so Entry objects already
										// in mEntries remain the same objects.
										if (oldEntry == null)
										{
											mEntries.put(entry.pair.second, entry);
										}
										else
										{
											oldEntry.item = entry.item;
											oldEntry.status = DataStatus.OK;

											if (entry.pair.first != null)
											{
												oldEntry.pair = entry.pair;
											}
										}
									}

									for (HashT hash : missed)
									{
										Entry<HashT, KeyT, ItemT> entry = mEntries.get(hash);

										if (entry == null)
										{
											// we don't know this guy either???
											continue;
										}

										// OK entries that the response left out keep their old
										// item.
										if (entry.status == DataStatus.NOT_YET || entry.status == DataStatus.FAILED)
										{
											entry.status = DataStatus.MISSING;
										}
									}

									Loggy.debug("ListUiResMgrImplAbs", "doTick: [" + name + "] ok" + (mStarted? "" : " - not.started") + " - raw.cnt: " + (responses != null ? responses.size() : 0) + " - data.cnt: " + tempEntries.size() +
										(foundCnt > 0 ? " - ok.cnt: " + foundCnt : "") +
										(missedCnt > 0 ? " - miss.cnt: " + missedCnt : "") +
										(unwantedCnt > 0 ? " - extra.cnt: " + unwantedCnt : "") +
										(nullItemCount > 0 ? " - no.item.cnt: " + nullItemCount : "") +
										(nullHashCount > 0 ? " - no.hash.cnt: " + nullHashCount : "") +
										", specs were: " + specsToString(request.specs, true)
									);

									// The listener gets every returned item, unwanted ones
									// included. Its exceptions are logged here so they stay out of
									// the Single chain.
									if (mStarted && listener != null)
									{
										// empty hashes will... fetch nothing... so finalResult might be empty
										// if size > 0 - we have items
										if (finalResult.size() > 0)
										{
											try
											{
												listener.accept(finalResult);
											}
											catch (Throwable onUpdatedItemsException)
											{
												Loggy.debugThrowable("ListUiResMgrImplAbs",  "doTick: [" + name + "] ok - onUpdatedItems failed with exception, specs were: " + specsToString(request.specs, true), onUpdatedItemsException);
											}
										}
									}
								}
							)
							.doFinally(
								() ->
								{
									// Frees the slot and posts the next tick so the remaining
									// pending specs get sent. A cancelled request already had
									// mPendingRequest cleared, so it posts nothing.
									if (mPendingRequest == request)
									{
										mPendingRequest = null;

										if (mStarted)
										{
											scheduleTick();
										}
									}
								}
							)
							.subscribe();

						mPendingRequest = request;

						// A fetch-all sent no specs and replaces all queued work, so the queue and
						// mCheckAll are reset. Otherwise only the sent specs leave the queue, and
						// hashes queued since then wait for the next tick.
						if (request.specs.isEmpty())
						{
							clearPending();
						}
						else
						{
							for (Pair<KeyT, HashT> spec : request.specs)
							{
								if (mScheduledHashes.contains(spec.second))
								{
									int i=0;

									while (
										i < mPendingSpecs.size()
										&&
										! Objects.equals(spec.second, mPendingSpecs.get(i).second))
									{
										i++;
									}

									if (i < mPendingSpecs.size())
									{
										mPendingSpecs.remove(i);
									}

									mScheduledHashes.remove(spec.second);
								}
							}
						}
					}
				}
				catch (Throwable doGetItem)
				{
					Loggy.debugThrowable("ListUiResMgrImplAbs", "doTick: [" + name + "] doGetItems failed with exception, specs were: " + specsToString(specs, true), doGetItem);
				}

				// Reached when fetchItems returned null or threw. All queued work, a fetch-all
				// included, is dropped rather than retried.
				if (mPendingRequest == null)
				{
					clearPending();
				}
			}
		}
	}

	/**
	 * Clears mPendingRequest before disposing, so any callback of the disposed request sees a
	 * mismatch, changes nothing and posts no tick.
	 */
	public final void cancelRequest()
	{
		FetchRequest<HashT, KeyT> request = mPendingRequest;

		mPendingRequest = null;

		if (request != null)
		{
			request.disposable.dispose();
		}
	}

	/**
	 * Once the flag is set, load stops queueing single hashes until the next request goes out and
	 * clearPending resets the flag.
	 */
	public void requestAll()
	{
		Loggy.debug("ListUiResMgrImplAbs", "getAll: [" + name + "] s: " + mStarted);

		if (mStarted)
		{
			if (! mCheckAll)
			{
				mCheckAll = true;

				if ( ! tickPending() && ! hasRequest())
				{
					scheduleTick();
				}
			}
		}
	}

	/**
	 * Does nothing if already started. FAILED and MISSING entries go back to NOT_YET so that load
	 * will queue them again after a restart.
	 */
	public void start()
	{
		Loggy.debug("ListUiResMgrImplAbs", "start: [" + name + "] s: " + mStarted + " ga: " + getAllOnStart);

		if (mStarted)
		{
			return;
		}

		mStarted = true;

		mCheckAll = this.getAllOnStart;

		for (Entry<HashT, KeyT, ItemT> entry : mEntries.values())
		{
			if (entry.status == DataStatus.FAILED || entry.status == DataStatus.MISSING)
			{
				entry.status = DataStatus.NOT_YET;
			}
		}

		scheduleTick();
	}

	/**
	 * Removing all handler callbacks and resetting mTickPending lets a later start post a fresh
	 * tick. mEntries and its items are kept.
	 */
	public void stop()
	{
		Loggy.debug("ListUiResMgrImplAbs", "stop: [" + name + "] s: " + mStarted);

		mStarted = false;

		cancelRequest();
		mHandler.removeCallbacksAndMessages(null);
		mTickPending = false;

		clearPending();
	}


	/**
	 * Handler() binds to the Looper of the thread that constructs this object, so ticks run on
	 * that thread.
	 */
	public final Handler mHandler = new Handler();

	/**
	 * True from the moment scheduleTick posts tickRunnable until tick runs; it keeps at most one
	 * post queued.
	 */
	public boolean mTickPending;
	public FetchRequest<HashT, KeyT> mPendingRequest;
	public boolean mStarted;

	/**
	 * Set by requestAll, or by start when getAllOnStart is true; it makes the next tick send an
	 * empty spec list.
	 */
	public boolean mCheckAll;

	public final Runnable tickRunnable = this::tick;

	public final HashMap<HashT, Entry<HashT, KeyT, ItemT>> mEntries = new HashMap<>();
	public final HashSet<HashT> mScheduledHashes = new HashSet<>();
	public final ArrayList<Pair<KeyT, HashT>> mPendingSpecs = new ArrayList<>();


	/**
	 * One in-flight fetch: the specs that were sent and the subscription used to cancel it.
	 */
	public static class FetchRequest<HashT, KeyT>
	{
		public final ArrayList<Pair<KeyT, HashT>> specs = new ArrayList<>();

		public Disposable disposable;

		public void addSpecs(Collection<Pair<KeyT, HashT>> moreSpecs)
		{
			if (moreSpecs != null)
			{
				specs.addAll(moreSpecs);
			}
		}
	}


	public final boolean hasWork()
	{
		return mCheckAll || ! mPendingSpecs.isEmpty();
	}

	public final boolean hasRequest()
	{
		return mPendingRequest != null;
	}

	public final boolean tickPending()
	{
		return mTickPending;
	}

	public final void scheduleTick()
	{
		if (mStarted && ! mTickPending)
		{
			mHandler.post(tickRunnable);

			mTickPending = true;
		}
	}


	/**
	 * With smart set, a null or empty list prints as the fetch-all marker. At most four hashes are
	 * printed: six specs a to f give [a, b, c, d...(cnt:6)], and exactly four specs still get the
	 * count suffix.
	 */
	public final String specsToString(Collection<Pair<KeyT, HashT>> specs, boolean smart)
	{
		if ((specs == null || specs.size() <= 0) && smart)
		{
			return "[get-all]";
		}

		if (specs == null)
		{
			return "[null]";
		}

		if (specs.size() <= 0)
		{
			return "[cnt:0]";
		}

		StringBuilder result = new StringBuilder("[");

		int specIndex = 0;

		for (Pair<KeyT, HashT> spec : specs)
		{
			if (specIndex > 0)
			{
				result.append(", ");
			}

			result.append(spec.second);

			specIndex++;

			if (specIndex > 3)
			{
				result.append("...").append("(cnt:").append(specs.size()).append(")");
				break;
			}
		}

		result.append("]");

		return result.toString();
	}
}
