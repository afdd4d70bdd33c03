/*
 * A VIP membership product with a series group id and a duration in days; toString returns the
 * inherited name.
 */
package com.syvolin.goods;

public class GoodsVip extends Goods  {


    private int group_id;//系列
    private int days;//天数

    public GoodsVip(int id, int kind, int number, String name, double price) {
        super(id, kind, number, name, price);
    }

    public GoodsVip(int id, int kind, int number, String name, double price, int group_id, int days) {
        super(id, kind, number, name, price);
        this.group_id = group_id;
        this.days = days;
    }

    public void setGroupId(int group_id) {
        this.group_id = group_id;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getGroupId() {
        return group_id;
    }

    public int getDays() {
        return days;
    }

    /**
     * Only the exact day counts 31, 91, 181 and 421 map to the fixed month labels; any other
     * count, such as 45, yields "45天".
     */
    public String getDaysString() {
        if (days == 31) {
            return "1个月";
        }
        else if (days == 91) {
            return "3个月";
        }
        else if (days == 181) {
            return "6个月";
        }
        else if (days == 421) {
            return "一年送2个月";
        }
        else {
            return days+"天";
        }
    }
    @Override
    public String toString() {
        return name;
    }
}
