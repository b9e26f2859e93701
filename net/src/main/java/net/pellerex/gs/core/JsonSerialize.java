/*
 * Contract for types that render themselves as JSON object builders.
 */
package net.pellerex.gs.core;

import javax.json.JsonObjectBuilder;

public interface JsonSerialize {
    JsonObjectBuilder toJson();
}
