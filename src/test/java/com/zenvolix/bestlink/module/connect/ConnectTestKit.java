package com.zenvolix.bestlink.module.connect;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvolix.bestlink.App;
import com.zenvolix.bestlink.entity.User;
import com.zenvolix.bestlink.network.Api;
import com.zenvolix.bestlink.standin.server.StandInServer;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared set-up for the device-screen tests: stand-in server, a signed-in user, plain calls to the server. */
public final class ConnectTestKit {
    private ConnectTestKit() {}

    public static StandInServer startServer() throws Exception {
        try {
            WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        } catch (IllegalStateException alreadyDone) { // a second test in the same sandbox
        }
        StandInServer server = new StandInServer().start(0);
        Api.Url.BASE_URL = server.baseUrl();
        return server;
    }

    /** Creates an account, signs it in on the server and stores it in the app as sign-in does. */
    public static User signIn(StandInServer server, String email) throws Exception {
        server.addUser("{\"email\":\"" + email + "\",\"password\":\"pw123456\",\"nickName\":\"Tess\"}");
        JsonObject data = call(server, null, "POST", "/user/login/login",
                "{\"loginType\":6,\"email\":\"" + email + "\",\"password\":\"pw123456\"}").getAsJsonObject("data");
        User user = new Gson().fromJson(data, User.class);
        ((App) RuntimeEnvironment.getApplication()).onSignIn(user);
        return user;
    }

    /** A plain (decrypt: 0) JSON call to the stand-in server; returns the envelope. */
    public static JsonObject call(StandInServer server, String token, String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("decrypt", "0");
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("token", token);
        if (json != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            JsonObject env = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (env.get("code").getAsInt() != 200) fail(path + ": " + env);
            return env;
        }
    }

    /** Runs the main looper in small steps (HTTP runs on OkHttp threads) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
