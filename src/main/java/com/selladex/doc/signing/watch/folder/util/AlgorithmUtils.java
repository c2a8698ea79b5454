/*
 * Maps a JCE hash name to the matching POI HashAlgorithm constant.
 */
package com.selladex.doc.signing.watch.folder.util;

import org.apache.poi.poifs.crypt.HashAlgorithm;

public class AlgorithmUtils {

    public static HashAlgorithm findHashAlgo(String hash) throws Exception {

        for(HashAlgorithm h: HashAlgorithm.values()){

            // Exact, case-sensitive match; the first constant matching wins.
            if(h.jceId.equals(hash)){
                return h;
            }
        }

        // Reached for any unmatched name, including null.
        throw new Exception(String.format("Invalid hash algo: %s", hash));
    }
}
