/*
 * Holds one threat and, when run against the VPN service, enables unsecure-traffic tunnelling for
 * that threat's UUID.
 */
package com.prinevia.zdetection.internal.internalevent;

import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.service.ZVpnService;

class TunnelUnsecureRunnable implements ZVpnService.VpnRunnable
{
    final Threat threat;

    TunnelUnsecureRunnable(Threat threat)
    {
        this.threat = threat;
    }

    @Override
    public void run(ZVpnService vpnService) {
        vpnService.enableTunnelUnsecureTraffic(threat.getThreatUUID());
    }
}
