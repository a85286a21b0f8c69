/*
 * Checks VoicemailHelper's background tasks against the stub server's in-memory voicemail store
 * for extension 100, then reads the static state they leave in VoicemailFragment.newVoicemails and
 * VoicemailHelper.newStart. Each test seeds voicemails through server.audio, runs one task and
 * waits until it is FINISHED before asserting. The server returns a folder newest first and takes
 * positions start through start + limit inclusive, so a page holds one more entry than its limit.
 */
package com.lanralin.snapmobileandroid.objects;

import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;

import apiserver.ApiServer;

import com.lanralin.snapmobileandroid.fragments.tabs.VoicemailFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppHost;

/** VoicemailHelper's rules: paging starts, where a next page stops, duplicates, forward types. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailHelperTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer(false);
        // The fields asserted below are static and would otherwise carry over from one test to the
        // next, so this runs before any task.
        VoicemailHelper.resetVoicemailHelper();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private String add(String name, int minute) {
        return server.audio.addVoicemail("example.com", "100", false, name, "200",
                String.format("2024-01-01 10:%02d:00", minute), 10, "");
    }

    private void finish(AsyncTask<?, ?, ?> task) {
        AppHost.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    private void get(String refresh) {
        finish(new VoicemailHelper.GetVoicemailTask().execute(null, Voicemail.NEW, refresh));
    }

    @Test
    public void aFirstLoadReadsFromZeroAndEachPageMovesTheStartByItsLimitPlusOne() {
        for (int i = 0; i < 40; i++) add("Caller", i);
        get("false");
        // The first page is positions 0 through 30 of the newest-first folder: 31 voicemails,
        // 10:39 down to 10:09.
        assertEquals(31, VoicemailFragment.newVoicemails.size());
        assertEquals(31, VoicemailHelper.newStart);
        get("true");
        assertEquals(40, VoicemailFragment.newVoicemails.size());
        // Only positions 31 to 39 remain, so 9 are appended, yet the start still moves 21, from 31
        // to 52.
        assertEquals(52, VoicemailHelper.newStart);
        assertEquals("2024-01-01 10:39:00", VoicemailFragment.newVoicemails.get(0).recordTime);
        // An empty page adds nothing and leaves the start.
        get("true");
        assertEquals(40, VoicemailFragment.newVoicemails.size());
        assertEquals(52, VoicemailHelper.newStart);
    }

    @Test
    public void aNextPageStopsAtTheLastLoadedVoicemail() {
        for (int i = 0; i < 35; i++) add("Caller", i);
        get("false");
        // A newer one moves the last loaded voicemail to the head of the next page.
        add("Caller", 50);
        get("true");
        // The first load took 10:34 down to 10:04. After 10:50 arrives, 10:04 sits at position 31
        // and opens the next page, so neither it nor the four older ones behind it are added, and
        // the start stays.
        assertEquals(31, VoicemailFragment.newVoicemails.size());
        assertEquals(31, VoicemailHelper.newStart);
    }

    @Test
    public void aRefreshAddsOnlyVoicemailsWhoseTimeAndNameAreNotShown() {
        add("Ann", 1);
        add("Bob", 2);
        get("false");
        add("Ann", 3);
        add("Bob", 2);
        finish(new VoicemailHelper.RefreshVoicemailTask().execute(null, Voicemail.NEW));
        // Bob at 10:02 matches a shown voicemail and is skipped; Ann at 10:03 differs in time, so
        // it is added at the head.
        assertEquals(3, VoicemailFragment.newVoicemails.size());
        assertEquals("2024-01-01 10:03:00", VoicemailFragment.newVoicemails.get(0).recordTime);
    }

    private int forward(Voicemail voicemail, String type) {
        finish(new VoicemailHelper.ForwardVoicemailTask().execute(voicemail, "102", type));
        // Each forward that succeeds files a copy in 102's new folder, so the count rises by one
        // per success.
        return server.audio.indexes("example.com", "102", false).size();
    }

    @Test
    public void onlyNewOrVmailNewForwardsFromTheNewFolderAnythingElseFromTheSavedOne() {
        Voicemail fresh = new Voicemail("Ann", "t", "5", "", "201", "", Voicemail.NEW, add("Ann", 1), false);
        String savedIndex = server.audio.addVoicemail("example.com", "100", true, "Bob", "202", "t", 5, "");
        Voicemail saved = new Voicemail("Bob", "t", "5", "", "202", "", Voicemail.SAVED, savedIndex, false);
        assertEquals(1, forward(fresh, "new"));
        assertEquals(2, forward(fresh, "vmail/new"));
        assertEquals(3, forward(saved, "vmail/saved"));
        // "saved" maps to vmail/save too: the new one is not found there.
        assertEquals(3, forward(fresh, "saved"));
    }
}
