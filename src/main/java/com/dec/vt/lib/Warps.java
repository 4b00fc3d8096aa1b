package com.dec.vt.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Thread snapshots ("warps") as of past events. A snapshot is rebuilt by replaying the cached
 * events onto the nearest saved model at or before the event (WarpSaveCurrent saves models).
 */
class Warps {
	/**
	 * Cap on saved models; beyond it the oldest are dropped even if still in the cache.
	 */
	private static final int MAX_SAVED = 4000;

	private static class Warp {
		ObjectModel m_model;
		int m_flags;
	}

	private HashMap<Integer, Warp> m_warps = new HashMap<Integer, Warp>();
	/**
	 * Handles start at 1 and are never reused, since clear() leaves the counter alone.
	 */
	private int m_next = 1;
	/** Saved models, by increasing position. */
	private ArrayList<ObjectModel> m_saved = new ArrayList<ObjectModel>();

	/**
	 * Old handles stop resolving after this; because m_next keeps counting, an old handle never
	 * names a new snapshot.
	 */
	void clear() {
		m_warps.clear();
		m_saved.clear();
	}

	/** Saves a copy of the current model (once per position). */
	void saveCurrent(ObjectModel current, EventCache cache) {
		// The last model saved is at the same position, so a second copy would add nothing.
		if (m_saved.size() > 0 && m_saved.get(m_saved.size() - 1).m_appliedThrough == current.m_appliedThrough)
			return;
		// Nothing applied yet; modelAt already starts from a new model when no saved one fits.
		if (current.m_appliedThrough == 0)
			return;
		// Index 1 is tested, so the oldest is dropped only when a newer one can take its place,
		// and one model always remains.
		m_saved.add(current.copy());
		// a saved model is useful while the events after it are cached
		while (m_saved.size() > 1 && (m_saved.get(1).m_appliedThrough < cache.first() || m_saved.size() > MAX_SAVED))
			m_saved.remove(0);
	}

	/** A model as of event eventNum. */
	ObjectModel modelAt(long eventNum, ObjectModel current, EventCache cache) throws OutOfScopeException {
		// At or past the current position the live model is copied, so callers may apply events
		// without touching current; a later eventNum gets the current state.
		if (eventNum >= current.m_appliedThrough)
			return current.copy();
		ObjectModel base = null;
		// Newest first: the latest model at or before eventNum needs the fewest replayed events.
		for (int i = m_saved.size() - 1; i >= 0; i--) {
			if (m_saved.get(i).m_appliedThrough <= eventNum) {
				base = m_saved.get(i);
				break;
			}
		}
		// The saved model is copied, so replaying onto it never changes it; with no base, replay
		// starts from a new model.
		ObjectModel m = base == null ? new ObjectModel() : base.copy();
		for (long n = m.m_appliedThrough + 1; n <= eventNum; n++) {
			EventData ev = cache.get(n);
			if (ev == null)
				throw new OutOfScopeException("Event " + n + " is no longer available");
			m.apply(ev);
		}
		return m;
	}

	int create(long eventNum, int flags, ObjectModel current, EventCache cache) throws OutOfScopeException {
		Warp w = new Warp();
		// Built before a handle is taken, so a failed rebuild uses up no handle.
		w.m_model = modelAt(eventNum, current, cache);
		w.m_flags = flags;
		int h = m_next++;
		m_warps.put(Integer.valueOf(h), w);
		return h;
	}

	private Warp warp(int h) throws BadValueException {
		Warp w = m_warps.get(Integer.valueOf(h));
		if (w == null)
			throw new BadValueException("No snapshot " + h);
		return w;
	}

	WarpData data(int h) throws BadValueException {
		Warp w = warp(h);
		WarpData d = new WarpData();
		List<ObjectModel.Obj> threads = w.m_model.objects(ObjectModel.THREAD);
		ArrayList<WarpData.ThreadData> l = new ArrayList<WarpData.ThreadData>();
		for (int i = 0; i < threads.size(); i++) {
			ObjectModel.Obj t = threads.get(i);
			// Deleted threads are listed only with flag 2.
			if (t.m_deleted && (w.m_flags & 2) == 0)
				continue;
			// ThreadState shows the wait relation as "Blocked on" and every other one as owned,
			// so a thread's row carries only what it owns (4) and what it waits on (8), not the
			// threads joining it; relations to system objects only with flag 1.
			Relationship[] all = w.m_model.relations(t);
			ArrayList<Relationship> rels = new ArrayList<Relationship>();
			for (int j = 0; j < all.length; j++)
				if ((all[j].m_relationType == 4 || all[j].m_relationType == 8)
					&& (all[j].m_type != ObjectModel.SYSTEM || (w.m_flags & 1) != 0))
					rels.add(all[j]);
			// The object's flags become the thread's state flags.
			l.add(new WarpData.ThreadData(t.m_id, t.m_state, t.m_flags, rels.toArray(new Relationship[rels.size()])));
		}
		d.m_threadData = l.toArray(new WarpData.ThreadData[l.size()]);
		return d;
	}

	/** Moves the snapshot to the next event. */
	void advance(int h, long lastEvent, EventCache cache) throws BadValueException, OutOfScopeException {
		Warp w = warp(h);
		// The snapshot's own position, not the current model's; each call moves it by one event.
		long n = w.m_model.m_appliedThrough + 1;
		// Moving past lastEvent is reported as a bad value, not as out of scope.
		if (n > lastEvent)
			throw new BadValueException("No later event");
		EventData ev = cache.get(n);
		if (ev == null)
			throw new OutOfScopeException("Event " + n + " is no longer available");
		w.m_model.apply(ev);
	}

	void delete(int h) throws BadValueException {
		if (m_warps.remove(Integer.valueOf(h)) == null)
			throw new BadValueException("No snapshot " + h);
	}
}
