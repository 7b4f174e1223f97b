package com.pelledor.alade.model2;

public class ContactUploadEvent {
    private int value;
    private boolean flag;

    public ContactUploadEvent(int value) {
        flag = false;
        this.value = value;
    }

    /**
     * This form leaves value at Java's default 0; the int form sets flag false.
     */
    public ContactUploadEvent(boolean flag) {
        this.flag = flag;
    }

    public int getValue() {
        return value;
    }

    public boolean isFlag() {
        return flag;
    }

}
