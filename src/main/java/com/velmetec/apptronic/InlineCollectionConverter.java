/*
 * XStream converter for List fields whose items are written as child elements directly inside the
 * field's element. Reading creates the collection type that XStream asks for and adds one item per
 * child through readCompleteItem, which maps the element name to a class through the Mapper;
 * writing emits each item through writeCompleteItem.
 */
package com.velmetec.apptronic;

import java.util.Collection;
import java.util.List;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.AbstractCollectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * Reads a list field whose items stand inline in the field's element, each
 * named by its alias, e.g. &lt;button&gt;&lt;button&gt;...&lt;/button&gt;&lt;/button&gt;
 */
public class InlineCollectionConverter extends AbstractCollectionConverter {

	public InlineCollectionConverter(Mapper mapper,
			ReflectionProvider reflectionProvider) {
		super(mapper);
	}

	@Override
	public boolean canConvert(Class type) {
		// Matches every List type, so wherever it is registered all list fields are read in this
		// inline form.
		return List.class.isAssignableFrom(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		for (Object item : (Collection<?>) source) {
			writeCompleteItem(item, context, writer);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		// createCollection instantiates a concrete class for the required type, such as ArrayList
		// for a field declared as List.
		Collection<Object> items = (Collection<Object>) createCollection(context
				.getRequiredType());
		while (reader.hasMoreChildren()) {
			// Passing the collection as parent lets XStream resolve references back to it; an
			// element without children yields an empty list.
			items.add(readCompleteItem(reader, context, items));
		}
		return items;
	}
}
