/*
 * Stand-in for Google Mobile Ads' AdRequest: what a load sends to the ad service, as text for its
 * log.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    private final String text;

    private AdRequest(String text) {
        this.text = text;
    }

    /**
     * Unlike the real AdRequest, this stub's toString gives the builder's settings as text, for
     * the load log.
     */
    @Override
    public String toString() {
        return text;
    }

    public static class Builder {
        private final StringBuilder text = new StringBuilder();

        public Builder tagForChildDirectedTreatment(boolean childDirected) {
            text.append(" childDirected=").append(childDirected);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            text.append(" extras ").append(adapter.getName()).append('=').append(extras);
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            text.append(" testDevice=").append(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(text.toString().trim());
        }
    }
}
