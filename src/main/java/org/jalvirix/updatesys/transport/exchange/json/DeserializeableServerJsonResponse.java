/*
 * Concrete, no-argument form of the abstract response base with a type token built from the class,
 * so the shared status and timestamp fields can be filled without choosing a specific response
 * subclass.
 */
package org.jalvirix.updatesys.transport.exchange.json;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;

/**
 * json internal class, it is required to deserialize the type
 */
public class DeserializeableServerJsonResponse extends ServerJsonResponse implements Storable {
	public final static TypeRef<DeserializeableServerJsonResponse> TYPE = new TypeRef<DeserializeableServerJsonResponse>(DeserializeableServerJsonResponse.class) {
	};

	public DeserializeableServerJsonResponse() {
		super(null);
	}

	/**
	 * Reports 0, the lowest required version of any response type in this package.
	 */
	@Override
	public int _getJSONRequiredProtocolVersion() {
		return 0;
	}
}
