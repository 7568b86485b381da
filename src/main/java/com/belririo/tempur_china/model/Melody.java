package com.belririo.tempur_china.model;

/**
 * A sleep sound: its raw resource id and the name shown on the play button.
 */
public class Melody {
    private int id;
    private String name;

    public Melody(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
