package it.geosolutions.geostore.services;

/** Implemented by the host application, which hands it to GeoStoreInit. */
public interface CategoryService {

    /**
     * Read only to log the count at startup.
     */
    long getCount();
}
