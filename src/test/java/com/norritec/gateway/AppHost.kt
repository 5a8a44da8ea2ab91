/*
 * Starts the app with Robolectric as its host, for a look at it running (not part of the test
 * run): the stand-in DMR server from stubs/ with a parrot channel, MainActivity, the service it
 * starts, registration, then one VOX over that the parrot plays back. Prints the main screen after
 * registration and while the playback runs.
 *   mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.norritec.gateway

import com.norritec.gateway.data.GatewaySettings
import com.norritec.gateway.service.GatewayService
import com.norritec.gateway.service.GatewayState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test fun run() {
        val ctx = RuntimeEnvironment.getApplication()
        val server = TestHost.parrotGateway(ctx, GatewaySettings.Trigger.VOX, GatewaySettings.PttOut.NONE)
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            Robolectric.buildService(GatewayService::class.java, shadowOf(activity).nextStartedService).create()
            TestHost.waitFor("registration") { GatewayState.link == GatewayState.Link.REGISTERED }
            println("===== main screen, registered =====\n" + TestHost.screenText(activity.window.decorView))
            TestHost.loud = true
            TestHost.waitFor("VOX over") { GatewayState.txToNet }
            Thread.sleep(1000)
            TestHost.loud = false
            TestHost.waitFor("parrot playback") { GatewayState.caller != null }
            println("===== main screen, parrot playback =====\n" + TestHost.screenText(activity.window.decorView))
            println("===== stand-in server =====\n" + server.output)
        } finally {
            TestHost.stopStubs()
        }
    }
}
