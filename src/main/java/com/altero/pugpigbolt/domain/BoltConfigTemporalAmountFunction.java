/*
 * Wraps a static BoltConfig method as a raw Function, so callers can pass it TemporalAmount
 * values.
 */
package com.altero.pugpigbolt.domain;

import java.time.temporal.TemporalAmount;
import java.util.function.Function;

public final /* synthetic */ class BoltConfigTemporalAmountFunction implements Function {
    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // A non-TemporalAmount argument throws ClassCastException here, while null passes the cast
        // unchanged.
        return BoltConfig.$r8$lambda$eC1BNQX8j3lnxLmq8W2t1K4T3xA((TemporalAmount) obj);
    }
}
