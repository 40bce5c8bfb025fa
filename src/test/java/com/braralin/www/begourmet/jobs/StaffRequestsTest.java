package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SplashScreenActivity;
import com.braralin.www.begourmet.ui.Requests;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Live order requests (F4): the staff start screen lists the venue's open orders and moves them on. */
@RunWith(RobolectricTestRunner.class)
public class StaffRequestsTest {
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.stop();
    }

    /** Places orders on the stand-in server over HTTP, as a guest's phone does (CreateOrder). */
    static class Orders {
        final AppRun run;

        Orders(AppRun run) {
            this.run = run;
        }

        /** A two-portion order of the article at the table; answers the stored order. */
        JsonObject place(String account, int tableID, int articleID) throws Exception {
            String token = run.server.signIn(account).get("token").getAsString();
            String body = "{\"departmentID\":" + tableID + ",\"operationMode\":\"Order\",\"articleOrderRequestDetails\":[{\"article\":{\"articleID\":" + articleID + "},\"quantity\":2}]}";
            Request request = new Request.Builder().url("http://localhost:8089/article/order-request?v=4").header("x-access-token", token)
                    .post(RequestBody.create(MediaType.parse("application/json"), body)).build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                return JsonParser.parseString(response.body().string()).getAsJsonObject().getAsJsonObject("payload");
            }
        }
    }

    Activity startAs(String account) {
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class, new Intent()).create();
        run.signIn(controller.get(), account);
        controller.start().postCreate(null).resume().visible();
        return AppRun.follow(controller.get());
    }

    @Test
    public void aWaiterAcceptsAGuestsOrderFromTheRequests() throws Exception {
        int id = new Orders(run).place("customer@begourmet.test", 111, 1001).get("articleOrderRequestID").getAsInt();
        Activity requests = startAs("waiter@begourmet.test");
        RecyclerView list = requests.findViewById(R.id.rvList);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnAccept).performClick();
        AppRun.waitFor(() -> run.server.order(id).getAsJsonObject("status").get("code").getAsString().equals("Accepted"));
    }
}
