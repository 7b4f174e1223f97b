package com.pelledor.alade.model2;

public class ValueHolder {
    private int value;
    private boolean flag;

    public ValueHolder(int value) {
        flag = false;
        this.value = value;
    }

    /**
     * This form leaves value at Java's default 0; the int form sets flag false.
     */
    public ValueHolder(boolean flag) {
        this.flag = flag;
    }

    public int getValue() {
        return value;
    }

    public boolean isFlag() {
        return flag;
    }

}
