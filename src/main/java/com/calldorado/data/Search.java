/*
 * Holds a lookup's result code and item list and converts them to and from JSON. fromJson and
 * toJson work over the same keys, so a stored search reads back with the same names, sources,
 * flags, ratings, phones and addresses. fromContact builds a one-item search locally and also
 * stores it in the client config.
 */
package com.calldorado.data;

import android.content.Context;

import app.ads.ServiceRegistry;

import com.calldorado.android.contact.Contact;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A caller lookup result: a result code (0 found, 100 unknown number, 101 bad number) and its items.
 * JSON form, as the server's "search" section and the stored copies use it:
 * {"code":0,"items":[{"name":"..","source":"..","business":false,"rating":4.5,
 * "phones":[{"number":".."}],"addresses":[{"city":"..","country":".."}]}]}
 */
public final class Search {

    /**
     * Starts at 0, the found code; fromContact never sets the code and relies on this default.
     */
    private Integer code = 0;
    private ArrayList<Item> items = new ArrayList<>();

    public final Integer getCode() {
        return code;
    }

    public final void setCode(Integer code) {
        this.code = code;
    }

    public final void setItems(ArrayList<Item> items) {
        this.items = items;
    }

    public final ArrayList<Item> getItems() {
        return items;
    }

    /** The first item, or null when there is none. */
    public static Item getFirstItem(Search search) {
        // Goes through hasItems, so a null search or a null list gives null instead of throwing.
        return hasItems(search) ? search.items.get(0) : null;
    }

    public static boolean hasItems(Search search) {
        return search != null && search.items != null && !search.items.isEmpty();
    }

    /**
     * The local result for a phone contact, stored as the contact search
     * (ClientConfig.getContactSearch()). Null when there is no contact.
     */
    public static Search fromContact(Context context, Contact contact, String number) {
        if (contact == null) {
            return null;
        }
        Item item = new Item();
        item.name = contact.getName();
        item.source = "contact";
        Phone phone = new Phone();
        phone.setNumber(number);
        item.phones.add(phone);
        Search search = new Search();
        search.items.add(item);
        // Every call with a contact also replaces the contact search stored in the client config.
        ServiceRegistry.getInstance(context).getClientConfig().setContactSearch(search);
        return search;
    }

    public static Search fromJson(JSONObject json) {
        Search search = new Search();
        // A missing code reads as 0, and a missing or non-array "items" gives a search with no
        // items.
        search.code = json.optInt("code");
        JSONArray items = json.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            Item item = new Item();
            // A missing name, number, city or country falls back to null. A missing source falls
            // back to the empty string, and a missing rating falls back to 0.
            item.name = it.optString("name", null);
            item.source = it.optString("source");
            item.business = it.optBoolean("business");
            item.rating = (float) it.optDouble("rating", 0);
            JSONArray phones = it.optJSONArray("phones");
            for (int j = 0; phones != null && j < phones.length(); j++) {
                Phone phone = new Phone();
                phone.setNumber(phones.optJSONObject(j).optString("number", null));
                item.phones.add(phone);
            }
            JSONArray addresses = it.optJSONArray("addresses");
            for (int j = 0; addresses != null && j < addresses.length(); j++) {
                Address address = new Address();
                address.city = addresses.optJSONObject(j).optString("city", null);
                address.country = addresses.optJSONObject(j).optString("country", null);
                item.addresses.add(address);
            }
            search.items.add(item);
        }
        return search;
    }

    /** Null for a null search. */
    public static JSONObject toJson(Search search) {
        if (search == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            // Passing null to put removes the key instead of writing null, so a null name or
            // number is left out here and fromJson reads it back as null.
            json.put("code", search.code);
            JSONArray items = new JSONArray();
            for (Item item : search.items) {
                JSONArray phones = new JSONArray();
                for (Phone phone : item.getPhones()) {
                    phones.put(new JSONObject().put("number", phone.getNumber()));
                }
                JSONArray addresses = new JSONArray();
                for (Address address : item.getAddresses()) {
                    addresses.put(new JSONObject().put("city", address.getCity())
                            .put("country", address.getCountry()));
                }
                // The float rating widens to a double. A NaN or infinite rating makes put throw,
                // and the catch then returns the object without "items".
                items.put(new JSONObject().put("name", item.getName()).put("source", item.getSource())
                        .put("business", item.isBusiness()).put("rating", item.getRating()).put("phones", phones)
                        .put("addresses", addresses));
            }
            json.put("items", items);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
