package com.renrinix.freeflight.whatsnew.model;

import java.io.Serializable;

/**
 * One new feature of a version: its title, text and picture resources.
 */
public class Feature implements Serializable {

    public int titleRes;
    public int textRes;
    public int imageRes;
}
