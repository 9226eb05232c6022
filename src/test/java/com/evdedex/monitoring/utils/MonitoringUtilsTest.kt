/*
 * Robolectric tests checking that ThreadPoolExecutor runs an immediate task before one delayed by
 * 300 ms and still accepts work after killAll, and that DomainBuilder.getCsdsDomain chooses the
 * CSDS host from the context and account id.
 */
package com.evdedex.monitoring.utils

import com.evdedex.lp_monitoring_sdk.R
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MonitoringUtilsTest {

  @Test
  fun executorRunsNowLaterAndAfterKillAll() {
    val ran = LinkedBlockingQueue<String>()
    ThreadPoolExecutor.executeDelayed({ ran.add("later") }, 300)
    ThreadPoolExecutor.execute { ran.add("now") }
    // Each poll waits up to 5 seconds and returns null on timeout, so a task that never runs fails
    // the assertion instead of blocking.
    assertEquals("now", ran.poll(5, SECONDS))
    assertEquals("later", ran.poll(5, SECONDS))

    ThreadPoolExecutor.killAll()
    ThreadPoolExecutor.execute { ran.add("after killAll") }
    assertEquals("after killAll", ran.poll(5, SECONDS))
  }

  @Test
  fun csdsDomainByBrand() {
    val context = RuntimeEnvironment.getApplication()
    val defaultDomain = "adminlogin.evdedex.net"
    assertEquals(context.getString(R.string.csds_url), DomainBuilder.getCsdsDomain(context, "12345678"))
    assertEquals("adminlogin-qa.evdedex.net", DomainBuilder.getCsdsDomain(context, "qa12345678"))
    assertEquals("adminlogin-qa.evdedex.net", DomainBuilder.getCsdsDomain(context, "le12345678"))
    // A null context or an empty account id should give the default host rather than the csds_url
    // resource.
    assertEquals(defaultDomain, DomainBuilder.getCsdsDomain(null, "12345678"))
    assertEquals(defaultDomain, DomainBuilder.getCsdsDomain(context, ""))
  }
}
