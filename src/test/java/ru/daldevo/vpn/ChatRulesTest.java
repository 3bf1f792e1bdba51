package ru.daldevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the chat rests on: screen generations and drafts, text cleaning, poll back-off, routes, media limits. */
public class ChatRulesTest {
    @Test
    public void navigationStartsANewGenerationAndKeepsDraftsPerConversation() {
        ChatSessionState state = new ChatSessionState();
        state.resume();
        long first = state.generation();
        state.saveDraft("список");
        state.selected.add("m1");
        state.navigate("dialog", "u-boris", "Борис");
        assertFalse(state.current(first));
        assertTrue(state.selected.isEmpty());
        assertEquals("", state.draft());
        state.saveDraft("ушло");
        String key = state.draftKey();
        state.navigate("dialogs", "", "");
        assertEquals("список", state.draft());

        state.navigate("dialog", "u-boris", "Борис");
        state.saveDraft("ушло, и ещё");
        state.acknowledgeDraft(key, "ушло");
        assertEquals("ушло, и ещё", state.draft());
        state.acknowledgeDraft(key, "ушло, и ещё");
        assertEquals("", state.draft());

        state.destroy();
        state.resume();
        assertFalse(state.active());
    }

    @Test
    public void pollsBackOffAfterFailuresAndResetOnSuccess() {
        ChatSessionState state = new ChatSessionState();
        assertEquals(8_000, state.pollDelay(false));
        assertEquals(16_000, state.pollDelay(false));
        for (int i = 0; i < 5; i++) state.pollDelay(false);
        assertEquals(60_000, state.pollDelay(false));
        assertEquals(4_000, state.pollDelay(true));

        int failures = 0;
        for (int i = 0; i < 10; i++) failures = ChatPollFetch.nextFailures(false, failures);
        assertEquals(300_000, ChatPollFetch.nextDelayMs(false, failures));
        assertEquals(20_000, ChatPollFetch.nextDelayMs(false, ChatPollFetch.nextFailures(false, 0)));
        assertEquals(0, ChatPollFetch.nextFailures(true, failures));
        assertEquals(10_000, ChatPollFetch.nextDelayMs(true, 0));
    }

    @Test
    public void aFailedPollFetchHandsOverNull() throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        CompletableFuture<JSONObject> done = new CompletableFuture<>();
        ChatPollFetch.dispatch(worker, () -> { throw new IOException("нет сети"); }, done::complete);
        assertNull(done.get());
        worker.shutdown();
    }

    @Test
    public void textDropsControlAndBidiCharactersButKeepsLineBreaks() {
        assertEquals("ab\nc", ChatSessionState.text(" a\u202Eb\u0007\r\nc\u2066 ", 10));
        assertEquals("абв", ChatSessionState.text("абвгд", 3));
        assertEquals("", ChatSessionState.text(null, 5));
    }

    @Test
    public void notificationsRouteOnlyToNewsOrAValidPeer() {
        assertEquals("news", ChatMessageRoute.kind("news", ""));
        assertEquals("direct", ChatMessageRoute.kind("direct", "u-anna"));
        assertEquals("", ChatMessageRoute.kind("direct", "../u-anna"));
        assertEquals("", ChatMessageRoute.kind("direct", null));
        assertEquals("", ChatMessageRoute.kind("call", "u-anna"));
    }

    @Test
    public void mediaLimitsAreTenMegabytesForImagesAndTwentyForAudioAndVideo() throws Exception {
        int mib = 1024 * 1024;
        new ChatMediaData(new byte[10 * mib], "image/jpeg", "a.jpg").validate();
        new ChatMediaData(new byte[20 * mib], "video/mp4", "a.mp4").validate();
        for (ChatMediaData refused : new ChatMediaData[]{
                new ChatMediaData(new byte[10 * mib + 1], "image/png", "a.png"),
                new ChatMediaData(new byte[20 * mib + 1], "audio/mp4", "a.m4a"),
                new ChatMediaData(new byte[0], "audio/mpeg", "a.mp3"),
                new ChatMediaData(new byte[1], "text/plain", "a.txt")}) {
            // Refused before any upload.
            assertThrows(refused.name, IOException.class, refused::validate);
        }
    }
}
