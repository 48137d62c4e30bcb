/*
 * Data holder. The constructor sets the id, drawable and name, and the other fields keep their
 * defaults unless something else sets them.
 */
package com.dorrara;

public class Pokemon {
    public Pokemon(int id, int image, String name) {
        this.id = id;
        this.image = image;
        this.name = name;
    }

    int id;
    int image;
    String name;
    double lat;
    double lon;
    int downvotes;
    int upvotes;
    String trainerName;
    String deviceId;
    String subId;
    long created;
}
