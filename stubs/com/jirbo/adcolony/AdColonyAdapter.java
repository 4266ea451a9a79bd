/*
 * Stand-in for AdColony's mediation adapter for Google Mobile Ads: the class that a request's
 * AdColony extras are filed under.
 */
package com.jirbo.adcolony;

public class AdColonyAdapter {
}
