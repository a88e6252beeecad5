package com.lanrolor.survey.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Progress of an upload that has only been partly sent
 */

public class PartiallySentPacket {

    public Long uniqueServerId;
    public Integer sentPackets;

    /**
     * One process-wide map, kept only in memory and returned directly, so callers change it in
     * place. Entries are lost when the process ends.
     */
    private static Map<String, PartiallySentPacket> partiallySentPackets = new HashMap<>();

    public static Map<String,PartiallySentPacket> getPartiallySentPackets() {
        return partiallySentPackets;
    }

}
