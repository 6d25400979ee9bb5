/*
 * Captures Map<String, Object> as a generic type so that Jackson reads a JSON object into that
 * map.
 */
package com.dorbeno.client;

import com.fasterxml.jackson.core.type.TypeReference;

final class PayloadTypeReference extends TypeReference<java.util.Map<String, Object>> {

}
