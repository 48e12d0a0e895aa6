/*
 * Collects the threats seen for one network. It keeps every added threat in arrival order, and for
 * each threat type it keeps the latest active one. It also latches flags once any active threat is
 * critical or important. Callers feed threats in through addThreat, and the getters read the
 * shared list, map and flags directly, so results reflect only what was added before the call.
 */
package com.prinevia.zdetection.threats;

import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class NetworkThreatClassification {

    private List<Threat>            allThreats     =  new java.util.ArrayList<>();
    /**
     * Holds one entry per threat type, and the active threat with the newest attack time wins.
     */
    private Map <ThreatType, Threat> activeThreats =  new java.util.HashMap<>();

    private boolean hasActiveCriticalThreat    = false;
    private boolean hasActiveElevatedThreat    = false;

    NetworkThreatClassification() {}

    public void addThreat(Threat threat, boolean activeThreat)
    {
        // add the threat to the list.
        allThreats.add(threat);

        if (activeThreat)
        {
            // If an active threat at 150 arrives after one at 100 of the same type, it replaces
            // it. One at 100 or earlier leaves the stored threat, so on a tie the first one added
            // stays.
            Threat advThreat = activeThreats.get(threat.getThreatType());
            if (advThreat != null)
            {
                // compare timestamp to get latest
                if ( advThreat.getAttackTime() < threat.getAttackTime())
                    activeThreats.put(threat.getThreatType(), threat);
            }
            else
            {
                activeThreats.put(threat.getThreatType(), threat);
            }

            // Track whether a critical or important threat is active
            if (threat.getThreatSeverity() == ThreatSeverity.CRITICAL)
            {
                hasActiveCriticalThreat = true;
            }
            else if(threat.getThreatSeverity() == ThreatSeverity.IMPORTANT)
            {
                hasActiveElevatedThreat = true;
            }
        }
    }

    public boolean equals(NetworkThreatClassification classification) {
        // Compares the full lists, inactive threats included. List.equals is order sensitive, so
        // the same threats added in another order are not equal.
        return ((classification == this) || (allThreats.equals(classification.allThreats)));
    }

    public Collection<Threat> getActiveThreats() {
        // Returns the map's live values view, so it changes if more threats are added later.
        return activeThreats.values();
    }

    public List<Threat> getActiveThreats(ThreatSeverity severity) {
        List<Threat> blocks = new ArrayList<>();
        for (Threat block : activeThreats.values())
        {
            if (block.getThreatSeverity() == severity) {
                blocks.add(block);
            }
        }
        return blocks;
    }

    public List<Threat> getThreats()
    {
        // Returns the internal list itself, so changes the caller makes alter this classification.
        return allThreats;
    }

    public boolean hasActiveCriticalThreat() {
        return hasActiveCriticalThreat;
    }

    public boolean hasActiveElevatedThreat() {
        return hasActiveElevatedThreat;
    }
}
