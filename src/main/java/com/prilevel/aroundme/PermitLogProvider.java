/*
 * Reuses AbstractPermitLogProvider's behavior under this app's package, adding no members.
 */
package com.prilevel.aroundme;

import jp.co.lorrara.networkconnectivity.lib.util.AbstractPermitLogProvider;

public class PermitLogProvider extends AbstractPermitLogProvider {
}
