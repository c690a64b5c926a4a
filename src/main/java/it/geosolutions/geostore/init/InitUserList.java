/*
 * JAXB root for the seed file: each User element becomes a User in the list, which initUsers walks
 * in file order.
 */
package it.geosolutions.geostore.init;

import it.geosolutions.geostore.core.model.User;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/** Root of the users seed file: {@code <InitUserList><User>...</User></InitUserList>}. */
@XmlRootElement(name = "InitUserList")
public class InitUserList {

    /**
     * Final and never null; with no setter, JAXB fills it by adding to the list the getter
     * returns.
     */
    private final List<User> list = new ArrayList<>();

    @XmlElement(name = "User")
    public List<User> getList() {
        return list;
    }
}
