/*
 * Holds the common fields of an item for sale, filled once by the full constructor and read
 * through the name and price getters; the no-argument constructor leaves every field zero or null.
 */
package com.syvolin.goods;

/**
 * Base of the goods the server sells (VIP terms, templates).
 */
public class Goods {

    protected int id;
    protected int kind;
    protected int number;
    protected String name;
    protected double price;

    public Goods() {
    }

    public Goods(int id, int kind, int number, String name, double price) {
        this.id = id;
        this.kind = kind;
        this.number = number;
        this.name = name;
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    /**
     * Gives 0 for every plain item; a subclass can override it with its own score.
     */
    public int getScore() {
        return 0;
    }
}
