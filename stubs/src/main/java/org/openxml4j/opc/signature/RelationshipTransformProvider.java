/*
 * Stand-in, not openxml4j: openxml4j 1.0-beta has no signature package. Registering the OPC
 * relationship transform with the XML-signature provider is handed on to Apache POI, which
 * does that work.
 */
package org.openxml4j.opc.signature;

import org.apache.poi.poifs.crypt.dsig.services.RelationshipTransformService;

public class RelationshipTransformProvider {

    public static void InstallProvider() {
        RelationshipTransformService.registerDsigProvider();
    }
}
