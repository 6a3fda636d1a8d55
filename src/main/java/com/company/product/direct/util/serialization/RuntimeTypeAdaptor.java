package com.company.product.direct.util.serialization;

import com.google.gson.TypeAdapterFactory;

/**
 * A Gson type adapter factory that the router registers on its Gson: a Spring bean of this
 * type changes how parameters are read and results written.
 */
public interface RuntimeTypeAdaptor extends TypeAdapterFactory {
}
