package org.solnerel.subscription.core;

import java.util.Date;

/**
 * A subscription, as read by {@link SubscriptionFactory}.
 */
public class Subscription {

    /**
     * The name of the subscribing organisation.
     */
    private final String organisationName;

    /**
     * The name of the subscriber.
     */
    private final String subscriberName;

    /**
     * The email address of the subscriber.
     */
    private final String subscriberEmail;

    /**
     * The date the subscription expires. May be {@code null}.
     */
    private final Date expiryDate;

    /**
     * Constructs a {@link Subscription}.
     *
     * @param organisationName the name of the subscribing organisation
     * @param subscriberName   the name of the subscriber
     * @param subscriberEmail  the email address of the subscriber
     * @param expiryDate       the date the subscription expires. May be {@code null}
     */
    public Subscription(String organisationName, String subscriberName, String subscriberEmail, Date expiryDate) {
        // Nothing is checked here, so any of the four values is stored as passed, null included.
        this.organisationName = organisationName;
        this.subscriberName = subscriberName;
        this.subscriberEmail = subscriberEmail;
        this.expiryDate = expiryDate;
    }

    /**
     * Returns the name of the subscribing organisation.
     *
     * @return the organisation name
     */
    public String getOrganisationName() {
        return organisationName;
    }

    /**
     * Returns the name of the subscriber.
     *
     * @return the subscriber name
     */
    public String getSubscriberName() {
        return subscriberName;
    }

    /**
     * Returns the email address of the subscriber.
     *
     * @return the subscriber email
     */
    public String getSubscriberEmail() {
        return subscriberEmail;
    }

    /**
     * Returns the date the subscription expires.
     *
     * @return the expiry date. May be {@code null}
     */
    public Date getExpiryDate() {
        // This is the Date instance given to the constructor, not a copy.
        return expiryDate;
    }
}
