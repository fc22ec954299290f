/*
 * Carries a cart change: a count and an amount that MainActivity adds to its badge and total or,
 * when isReset is true, uses as the new values.
 */
package com.ralmetix.hwmarket.data.event;

/**
 * 购物车发生变化的Event
 */
public class TrolleyCartChangeEvent {
    public int atomicNumber;
    public float atomicMoney;
    public boolean isReset;

    public TrolleyCartChangeEvent() {
        super();
    }

    public TrolleyCartChangeEvent(int atomicNumber, float atomicMoney, boolean isReset) {
        super();
        this.atomicNumber = atomicNumber;
        this.atomicMoney = atomicMoney;
        this.isReset = isReset;
    }
}
