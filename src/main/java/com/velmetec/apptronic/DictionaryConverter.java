/*
 * XStream converter that turns an element with named children into a Map of String to String, and
 * writes such a map back in the same form. It claims every Map type, so it handles any map field
 * in the mapping it is registered with.
 */
package com.velmetec.apptronic;

import java.util.HashMap;
import java.util.Map;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.AbstractCollectionConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * Reads the dictionary: one element per entry, its name the key and its text
 * the value, e.g. &lt;playing&gt;Now playing: &lt;/playing&gt;
 */
public class DictionaryConverter extends AbstractCollectionConverter {

	public DictionaryConverter(Mapper mapper) {
		super(mapper);
	}

	@Override
	public boolean canConvert(Class type) {
		// Any Map implementation matches, not only HashMap.
		return Map.class.isAssignableFrom(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) source).entrySet()) {
			// Keys and values go through String.valueOf, so a null key or value is written as the
			// text null.
			writer.startNode(String.valueOf(entry.getKey()));
			writer.setValue(String.valueOf(entry.getValue()));
			writer.endNode();
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		// Always a HashMap, so the order of the elements in the input is not kept.
		Map<String, String> dictionary = new HashMap<String, String>();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			// A repeated element name overwrites the earlier entry, so the last one wins.
			dictionary.put(reader.getNodeName(), reader.getValue());
			reader.moveUp();
		}
		return dictionary;
	}
}
