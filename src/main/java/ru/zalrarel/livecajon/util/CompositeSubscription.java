package ru.zalrarel.livecajon.util;

import rx.Subscription;
import rx.exceptions.Exceptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Subscription that represents a group of Subscriptions that are unsubscribed
 * together.
 */
public final class CompositeSubscription implements Subscription {

    /**
     * Children of the group; null until the first add and set back to null on unsubscribe. Only
     * touched while holding this lock.
     */
    private Set<Subscription> subscriptions;
    /**
     * Volatile so the unlocked fast-path checks see it. It goes from false to true once and never
     * back.
     */
    private volatile boolean unsubscribed;

    /**
     * Returns true if this subscription is unsubscribed.
     *
     * @return {@code true} if this subscription is unsubscribed; false otherwise
     */
    @Override
    public boolean isUnsubscribed() {
        return unsubscribed;
    }

    /**
     * Adds a subscription to this group, or unsubscribes it right away if the
     * group is already unsubscribed.
     *
     * @param s
     *          the subscription to add
     */
    public void add(Subscription s) {
        // A child that is already unsubscribed is neither stored nor unsubscribed again.
        if (s.isUnsubscribed()) {
            return;
        }
        if (!unsubscribed) {
            synchronized (this) {
                // Checked again under the lock, so an add racing with unsubscribe() either lands in the set
                // before it is taken or falls through to unsubscribe s.
                if (!unsubscribed) {
                    if (subscriptions == null) {
                        subscriptions = new HashSet<Subscription>(4);
                    }
                    subscriptions.add(s);
                    return;
                }
            }
        }
        // call after leaving the synchronized block so we're not holding a lock while executing this
        s.unsubscribe();
    }

    /**
     * Removes a subscription from this composite subscription, and unsubscribes
     * the subscription if it is currently subscribed.
     *
     * @param s
     *          the subscription to remove
     */
    public void remove(Subscription s) {
        if (unsubscribed) {
            return;
        }

        boolean unsubscribe = false;
        synchronized (this) {
            if (unsubscribed || subscriptions == null) {
                return;
            }

            // False when s was never added or was already removed, so only a child this group held
            // gets unsubscribed.
            unsubscribe = subscriptions.remove(s);
        }
        if (unsubscribe) {
            // if we removed successfully we then need to call unsubscribe on it (outside of the lock)
            s.unsubscribe();
        }
    }

    /**
     * Unsubscribes any subscriptions that are currently part of this composite subscription and removes
     * them from it, so that it is empty and in an unoperative state.
     */
    @Override
    public void unsubscribe() {
        if (!unsubscribed) {
            Set<Subscription> subscriptions;

            synchronized (this) {
                if (unsubscribed) {
                    return;
                }
                // Flag and set are swapped together under the lock, so each child is unsubscribed
                // exactly once.
                unsubscribed = true;
                subscriptions = this.subscriptions;
                this.subscriptions = null;
            }
            unsubscribeFromAll(subscriptions);
        }
    }

    /**
     * Unsubscribes each subscription of the collection.
     * @param subscriptions the subscriptions to unsubscribe.
     */
    private static void unsubscribeFromAll(Collection<Subscription> subscriptions) {
        if (subscriptions == null) {
            return;
        }

        // Every child is unsubscribed even if earlier ones throw. The failures are gathered and
        // handed on together, as null when none failed.
        List<Throwable> es = null;
        for (Subscription s: subscriptions) {
            try {
                s.unsubscribe();
            } catch (Throwable e) {
                if (es == null) {
                    es = new ArrayList<Throwable>();
                }
                es.add(e);
            }
        }
        Exceptions.throwIfAny(es);
    }

}
