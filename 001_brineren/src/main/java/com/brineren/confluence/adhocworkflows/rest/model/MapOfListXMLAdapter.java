/*
 * Lets JAXB write and read a map from string keys to lists by turning it into a list of key/list
 * entries and back again.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

public class MapOfListXMLAdapter extends XmlAdapter<MapOfListXMLAdapter.ListOfEntry, Map<String, List>> {

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ListOfEntry {

        @XmlElement
        public List<Entry> list;

        public ListOfEntry() {
        }

        public ListOfEntry(List<Entry> list) {
            this.list = list;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Entry {

        @XmlElement
        public String key;
        @XmlElement
        public List list = new ArrayList<>();

        public Entry() {
        }

        public Entry(String key, List list) {
            this.key = key;
            this.list = list;
        }
    }

    @Override
    public Map unmarshal(ListOfEntry loe) throws Exception {
        Map<String, List> map = new HashMap<>();
        // Each entry becomes one map key; a repeated key keeps the last entry's list, and the
        // HashMap does not keep entry order.
        for (Entry entry : loe.list) {
            map.put(entry.key, entry.list);
        }
        return map;
    }

    @Override
    public ListOfEntry marshal(Map<String, List> map) throws Exception {

        // Entries follow the map's own iteration order; the lists are passed through as they are.
        return new ListOfEntry(map.entrySet().stream().map(entry -> new Entry(entry.getKey(), entry.getValue())).collect(Collectors.toList()));
    }
}
