/*
 * Immutable restaurant entry with the same shape as NearBy: name, photo, address, coordinates,
 * distance, direction and phone number, set only through the constructor. Msg stores lists of
 * these as TEXT through its RestaurantConverter.
 */
package com.pelledor.alade.model;

public class Restaurant {

    private String distance;
    private double latitude;
    private double longitude;
    private String direction;
    private String tel;
    private String name;
    private String photo;
    private String address;

    /**
     * Distance, direction and tel come after the coordinates, so String arguments can be swapped
     * without a compile error.
     */
    public Restaurant(String name, String photo, String address,
                      double latitude, double longitude, String distance,
                      String direction, String tel) {
        this.name = name;
        this.photo = photo;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
        this.direction = direction;
        this.tel = tel;
    }

    public String getAddress() {
        return address;
    }

    public String getDirection() {
        return direction;
    }

    public String getDistance() {
        return distance;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public String getTel() {
        return tel;
    }
}
