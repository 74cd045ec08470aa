package com.renrinix.freeflight.whatsnew.model;

import java.io.Serializable;
import java.util.List;

/**
 * A version of the app and the features it brought, as listed in whats_new/versions.json.
 */
public class Version implements Serializable {

    public String name;
    public List<Feature> features;
}
