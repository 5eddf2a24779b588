/*
 * Checks what a page gets from AppModule, and from WXPickersModule, on a WeexActivity rendered
 * from a local StandInServer. The areas covered are the key-value store and the push account it
 * binds, the waiting dialog, and the list, date and time pickers. They also include dial and SMS
 * intents, status bar colour, safe area, back handling, and the location that reaches both the
 * page and the app's request headers. Each test builds the page with page(), calls module methods
 * and reads answers from an Answers collector, flushing looper-posted work with TestSupport.idle()
 * before asserting. Requests through the app's Retrofit client land on the server, whose recorded
 * headers show the stored token and location.
 */
package com.evvodex.wkz.module

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.app.ProgressDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.amap.api.location.AMapLocationClient
import com.evvodex.wkz.R
import com.evvodex.wkz.TestSupport
import com.evvodex.wkz.TestSupport.Answers
import com.evvodex.wkz.constants.MEMACCNO
import com.evvodex.wkz.helper.LocationHelper
import com.evvodex.wkz.model.apiAbout.ApiHelper
import com.evvodex.wkz.ui.activity.WeexActivity
import com.evvodex.wkz.weex.medialoader.SelectMediaActivity
import com.evvodex.wkz.weex.module.AppModule
import com.evvodex.wkz.weex.module.pickers.WXPickersModule
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubserver.StandInServer
import java.time.Duration
import java.util.Calendar

/** What a page gets from AppModule (and the picker module) on a WeexActivity. */
@RunWith(RobolectricTestRunner::class)
class PageUtilitiesTest {
    /**
     * JUnit creates a new test instance per test, so each test has its own started server, which
     * stopServer stops afterwards.
     */
    private val server = StandInServer().start()
    /**
     * The push service is looked up on every use rather than held.
     */
    private val push get() = PushServiceFactory.getCloudPushService()

    @After
    fun stopServer() = server.stop()

    /** A page rendered from the server on a WeexActivity, and its AppModule. */
    private fun page(): Pair<WeexActivity, AppModule> {
        // The server's URL is the page's domain, so both the page and the app's API requests go to
        // it.
        val activity = TestSupport.weexActivity(domain = server.url()).get()
        // The page counts as rendered once the weex view has a parent; idleUntil runs the looper
        // until then and reports whether that happened.
        assertTrue(TestSupport.idleUntil { activity.weexView?.parent != null })
        return activity to TestSupport.appModule(activity)
    }

    /** Sends a request through the app's Retrofit client; answers the request (with its headers) as the server got it. */
    private fun sendRequest(): StandInServer.Request {
        // execute() is synchronous, so the server has recorded the request by the time it returns.
        ApiHelper.createTokenApi().likeVideo("v1").execute()
        return server.received("/app/video/praise/v1").last()
    }

    /**
     * Gson reads the header's JSON into a plain Map, and the coordinates in it come back as
     * strings.
     */
    private fun sourceInfo(request: StandInServer.Request) = Gson().fromJson(request.header("sourceInfo"), Map::class.java)

    private fun pressBack(activity: Activity) {
        // Both halves are sent because the activity handles back on key-up, after key-down has
        // started tracking the key.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    /**
     * Answers hold JSON-style values, in which numbers are Doubles.
     */
    private fun millis(answers: Answers) = (answers.map["date"] as Double).toLong()

    /**
     * Starts from [millis] in the default time zone and applies change; starting from 0 leaves the
     * milliseconds at zero, so a dialog's answer can equal the result exactly.
     */
    private fun calendar(millis: Long, change: Calendar.() -> Unit) =
        Calendar.getInstance().apply { timeInMillis = millis; change() }.timeInMillis

    // Key-value store and push-account binding
    @Test
    fun keyValueStoreWithPushAccountBindAndUnbind() {
        // The store is cleared and seeded before the page exists, so the page starts with a stored
        // token.
        TestSupport.resetKeyStore()
        TestSupport.keyStore().put("tokenInfo", """{"access_token":"tok"}""")
        val (_, module) = page()
        val answers = Answers()
        module.setKeyValue("user", mapOf("name" to "Ann", "age" to 30))
        module.getKeyValue("user", answers)
        // Numbers come back as Doubles: 30 is stored and 30.0 is read.
        assertEquals(mapOf("name" to "Ann", "age" to 30.0), answers.last)

        // A tokenInfo with an account binds that account to the push service; the binding happens
        // on the looper, hence idle().
        module.setKeyValue("tokenInfo", mapOf(MEMACCNO to "13900000001", "access_token" to "tok"))
        TestSupport.idle()
        assertEquals("13900000001", push.account)
        // An empty tokenInfo unbinds the account, reads back as null and also clears the separate
        // access_token entry.
        module.setKeyValue("tokenInfo", emptyMap())
        TestSupport.idle()
        assertNull(push.account)
        module.getKeyValue("tokenInfo", answers)
        assertNull(answers.last)
        assertEquals("", TestSupport.keyStore().get("access_token", ""))
    }

    @Test
    fun keyValueAnswersPlainTextOrNullAndTokenWithoutAccountUnbinds() {
        val (_, module) = page()
        val answers = Answers()
        // DOMAIN_NAME answers the page's domain as plain text rather than parsed JSON.
        module.getKeyValue("DOMAIN_NAME", answers)
        assertEquals(server.url(), answers.last)
        module.getKeyValue("never-set", answers)
        assertNull(answers.last)
        module.setKeyValue("user", mapOf("name" to "Ann"))
        // Setting null removes the key.
        module.setKeyValue("user", null)
        module.getKeyValue("user", answers)
        assertNull(answers.last)

        module.setKeyValue("tokenInfo", mapOf(MEMACCNO to "13900000002"))
        TestSupport.idle()
        // A tokenInfo without an account unbinds the earlier account, yet it is still stored as
        // given.
        module.setKeyValue("tokenInfo", mapOf("access_token" to "t2"))
        TestSupport.idle()
        assertNull(push.account)
        module.getKeyValue("tokenInfo", answers)
        assertEquals(mapOf("access_token" to "t2"), answers.last)
    }

    // Dialog helpers and the picker module
    @Test
    fun waitingDialogListPickerAndDatePicker() {
        val (_, module) = page()
        // The waiting dialog is a ProgressDialog carrying the given message.
        module.startWaitting("Uploading")
        val waiting = ShadowDialog.getLatestDialog() as ProgressDialog
        assertTrue(waiting.isShowing)
        assertEquals("Uploading", shadowOf(waiting).message.toString())
        module.stopWaitting()
        assertFalse(waiting.isShowing)

        val list = Answers()
        // list is a JSON array inside a string, and the clicked index reaches the page as a
        // Double.
        module.pickList(mapOf("list" to """["Red","Green","Blue"]"""), list)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        assertEquals(mapOf("index" to 2.0), list.map)

        val date = Answers()
        // Starting from the epoch with every field set leaves the seconds and milliseconds at
        // zero.
        val start = calendar(0) { set(2020, 0, 15, 9, 30, 0) }
        // dateType date opens a DatePickerDialog set to the start date.
        module.pickDate(mapOf("dateType" to "date", "date" to start), date)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        assertEquals(listOf(2020, 0, 15), picker.datePicker.run { listOf(year, month, dayOfMonth) })
        // Calendar months count from 0, so month 1 is the second month.
        picker.updateDate(2024, 1, 29)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The chosen date is posted to the looper, so the looper runs before the answer is read.
        TestSupport.idle()
        // The set(year, month, day) overload keeps start's hour and minute, so only the date part
        // changes.
        assertEquals(calendar(start) { set(2024, 1, 29) }, millis(date))
    }

    @Test
    fun waitingDialogDefaultPromptAndOnlyOneShown() {
        val (activity, module) = page()
        // A blank message falls back to the app's string_waiting_prompt.
        module.startWaitting("  ")
        val first = ShadowDialog.getLatestDialog() as ProgressDialog
        assertEquals(activity.getString(R.string.string_waiting_prompt), shadowOf(first).message.toString())
        // A second start dismisses the first, so only one waiting dialog is showing.
        module.startWaitting("Second")
        assertFalse(first.isShowing)
        assertEquals("Second", shadowOf(ShadowDialog.getLatestDialog() as ProgressDialog).message.toString())
    }

    @Test
    fun pickListAnswersMinusOneOnCancelOrWhenListIsNotAnArray() {
        val (_, module) = page()
        val answers = Answers()
        module.pickList(mapOf("list" to """["Red","Green"]"""), answers)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Cancelling answers index -1 once the looper has run.
        dialog.cancel()
        TestSupport.idle()
        assertEquals(mapOf("index" to -1.0), answers.map)
        // Neither a plain comma list nor a JSON object is an array, so both answer -1 at once and
        // show no new dialog; the latest dialog is still the cancelled one.
        for (bad in listOf("Red,Green", """{"a":1}""")) {
            answers.values.clear()
            module.pickList(mapOf("list" to bad), answers)
            assertEquals(mapOf("index" to -1.0), answers.map)
            assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
        }
    }

    @Test
    fun pickTimeAndDateAndTimeFromStartAndBadStartIsNow() {
        val (_, module) = page()
        val start = calendar(0) { set(2020, 0, 15, 9, 30, 0) }
        val time = Answers()
        // dateType time opens a TimePickerDialog; its answer keeps start's date and seconds and is
        // read here without idling.
        module.pickDate(mapOf("dateType" to "time", "date" to start), time)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(18, 5)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        assertEquals(calendar(start) { set(Calendar.HOUR_OF_DAY, 18); set(Calendar.MINUTE, 5) }, millis(time))

        val both = Answers()
        // dateAndTime asks for the date first and gives the page nothing yet, then opens the time
        // dialog once the looper runs.
        module.pickDate(mapOf("dateType" to "dateAndTime", "date" to start), both)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(2021, 5, 1)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        TestSupport.idle()
        assertTrue(both.values.isEmpty())
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(7, 45)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The answer joins the date chosen in the first dialog with the time chosen in the second.
        assertEquals(calendar(start) { set(2021, 5, 1, 7, 45) }, millis(both))

        // A date that isn't a number, with no dateType, opens a date dialog on today.
        module.pickDate(mapOf("date" to "soon"), Answers())
        val today = Calendar.getInstance()
        assertEquals(listOf(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)),
            (ShadowDialog.getLatestDialog() as DatePickerDialog).datePicker.run { listOf(year, month, dayOfMonth) })
    }

    @Test
    fun pickerModulePicksImagesThroughSelectMediaActivity() {
        TestSupport.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val (activity, _) = page()
        // The picker module uses the page's instance, so the page's activity is the one that
        // starts the picker.
        val picker = WXPickersModule().apply { mWXSDKInstance = activity.mWXSDKInstance }
        val answers = Answers()
        picker.pickImage(mapOf("maxCount" to 3), answers)
        // The picker is started for a result, so its intent is read from the for-result queue.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(SelectMediaActivity::class.java.name, started.component?.className)
        assertEquals(3, started.getIntExtra("EXTRA_SELECT_COUNT", 0))
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
            Intent().putStringArrayListExtra("select_result", arrayListOf("/pics/a.jpg", "/pics/b.jpg")))
        assertEquals(mapOf("path" to listOf("file:///pics/a.jpg", "file:///pics/b.jpg")), answers.last)
    }

    // Phone call and SMS
    @Test
    fun phoneCallDialsAndSendSmsOpensMessaging() {
        val (activity, module) = page()
        // ACTION_DIAL only opens the dialler with the number filled in, so no call permission is
        // involved.
        module.phoneCall(mapOf("phone" to "10086"))
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:10086"), dial.data)
        // The message opens as SENDTO on an smsto: URI, with the text in sms_body.
        module.sendSms(mapOf("phone" to "10086", "body" to "Hello"))
        val sms = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals(Uri.parse("smsto:10086"), sms.data)
        assertEquals("Hello", sms.getStringExtra("sms_body"))
    }

    @Test
    fun noPhoneStartsNothingAndSmsBodyDefaultsToEmpty() {
        val (activity, module) = page()
        // An empty or missing phone starts nothing, for calls and for SMS alike.
        module.phoneCall(mapOf("phone" to ""))
        module.phoneCall(null)
        module.sendSms(mapOf("body" to "Hello"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // An SMS without a body still opens, with an empty sms_body.
        module.sendSms(mapOf("phone" to "10086"))
        assertEquals("", shadowOf(activity).nextStartedActivity.getStringExtra("sms_body"))
    }

    // Status bar, safe area, intercept back
    @Test
    fun statusBarColourSafeAreaAndInterceptBack() {
        val (activity, module) = page()
        // #RRGGBB is read as opaque.
        module.setStatusBarColor(mapOf("color" to "#FF8800"))
        assertEquals(0xFFFF8800.toInt(), activity.window.statusBarColor)
        val area = Answers()
        module.getSafeArea(area)
        assertEquals(mapOf("top" to 24, "bottom" to 0), area.last) // the framework's 24dp status bar, mdpi
        // With interception on, back reaches the page as the global event toBack and the activity
        // stays open.
        module.setInterceptBack()
        pressBack(activity)
        assertEquals("toBack", activity.mWXSDKInstance!!.globalEvents.last().key)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun statusBarTakesHexAndAlphaFormsAndBackClosesWithoutIntercept() {
        val (activity, module) = page()
        // Six digits after 0x get full alpha, so 0x336699 becomes 0xFF336699; eight digits without
        // a prefix keep their own alpha, so 0x80 is used below.
        module.setStatusBarColor(mapOf("color" to "0x336699"))
        assertEquals(0xFF336699.toInt(), activity.window.statusBarColor)
        module.setStatusBarColor(mapOf("color" to "80112233"))
        assertEquals(0x80112233.toInt(), activity.window.statusBarColor)
        // Without interception, back finishes the activity and sends the page no event.
        pressBack(activity)
        assertTrue(activity.mWXSDKInstance!!.globalEvents.isEmpty())
        assertTrue(activity.isFinishing)
    }

    // Location
    @Test
    fun locationFixReachesPageAndRequestHeaders() {
        // Permissions are granted before the page starts, so its location client can start.
        TestSupport.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val page = TestSupport.weexActivity(domain = server.url())
        val module = TestSupport.appModule(page.get())
        // A GPS fix through the app's AMap client; it keeps its 5 s interval on the device clock.
        val locationManager = TestSupport.app.getSystemService(LocationManager::class.java)
        // Clearing the last location makes the loop below wait for a new fix.
        LocationHelper.lastLocation = null
        val end = System.currentTimeMillis() + 60000
        // A fix is simulated on each 500 ms of looper time until one from GPS reaches
        // LocationHelper; after 60 s of wall time the loop gives up and the next asserts fail.
        while (LocationHelper.lastLocation?.provider != LocationManager.GPS_PROVIDER && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 52.52; longitude = 13.405; accuracy = 5f
                // Each fix is stamped with the current wall clock and elapsed-realtime clock, so
                // it is current.
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            Thread.sleep(20)
        }
        val answers = Answers()
        // requestLocation answers with the last fix's coordinates as Doubles.
        module.requestLocation(answers)
        assertEquals(mapOf("latitude" to 52.52, "longitude" to 13.405), answers.last)
        val info = sourceInfo(sendRequest())
        // The sourceInfo header carries the same fix as strings, with exactly these keys.
        assertEquals(listOf("13.405", "52.52"), listOf(info["longitude"], info["latitude"]))
        assertEquals(setOf("mobiletype", "mobilemodel", "mobileotherinfo", "mobileos", "appversion", "longitude", "latitude", "clientid"), info.keys)
        // The page closes: its client stops locating.
        val client = (WeexActivity::class.java.getDeclaredField("mLocationClient\$delegate").apply { isAccessible = true }.get(page.get()) as Lazy<*>).value as AMapLocationClient
        // The client lives in the activity's lazy property, whose backing field name$delegate
        // holds the Lazy and is read by reflection.
        assertTrue(client.isStarted)
        // Pausing, stopping and destroying the page stops the client within 5 s of looping.
        page.pause().stop().destroy()
        assertTrue(TestSupport.idleUntil(5000) { !client.isStarted })
    }

    @Test
    fun withoutFixCoordinatesAreEmptyAndAuthorizationFollowsTheToken() {
        TestSupport.resetKeyStore()
        TestSupport.keyStore().put("tokenInfo", """{"access_token":"tok"}""")
        val (_, module) = page()
        // With no fix stored, the page gets null coordinates and the header gets empty strings.
        LocationHelper.lastLocation = null
        val answers = Answers()
        module.requestLocation(answers)
        assertEquals(mapOf("latitude" to null, "longitude" to null), answers.last)
        val signedIn = sendRequest()
        assertEquals(listOf("", ""), sourceInfo(signedIn).run { listOf(get("longitude"), get("latitude")) })
        // The Authorization header is built from the stored access token.
        assertEquals("Bearer tok", signedIn.header("Authorization"))
        // Emptying tokenInfo drops the header on the very next request, so the header is built
        // from the store for each request.
        module.setKeyValue("tokenInfo", emptyMap())
        assertNull(sendRequest().header("Authorization"))
    }

    // Push channel
    @Test
    fun pushRegistrationAtStartBindsStoredAccountAndChannelExists() {
        // WeexApplication.onCreate began the registration; its answer is still queued on the main looper.
        TestSupport.resetKeyStore()
        // Each run gets a new account, so a binding left by an earlier test can't match by chance.
        val account = "start-${System.nanoTime()}"
        // The account is stored before the queued registration answer is processed, so that answer
        // binds this account.
        TestSupport.keyStore().put("tokenInfo", Gson().toJson(mapOf(MEMACCNO to account)))
        TestSupport.idle()
        assertEquals(account, push.account)
        // The notification channel with id push is named after the app.
        val channel = TestSupport.app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("push")
        assertEquals(TestSupport.app.getString(R.string.app_name), channel.name)
    }
}
