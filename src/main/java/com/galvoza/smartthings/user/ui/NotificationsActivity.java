/*
 * Fetches the account's notifications with the session token and lists them through an adapter
 * over the returned JSON array. Only after the list is built does it ask the cloud to mark them
 * read, and a successful mark-read sets the stored unread count to 0. Errors from either request
 * are only logged, and a reply that does not parse shows no rows and marks nothing read.
 */
package com.galvoza.smartthings.user.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.galvoza.base.AppStorage;
import com.galvoza.base.ConnectedBaseActivity;
import com.rrkabel.smart.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import logging.Logger2;

/**
 * The account's notifications from the cloud, read ones in grey. Once shown they are marked read
 * in the cloud, and the stored unread count goes to 0.
 */
public class NotificationsActivity extends ConnectedBaseActivity {

    private RecyclerView recyclerView;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        recyclerView = findViewById(R.id.activity_notifications_recyclerView);
        emptyText = findViewById(R.id.activity_notifications_empty_textView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The two method references split the result: the body string goes to
        // onNotificationsLoaded and a VolleyError goes to logError.
        ApiClient.fetchNotifications(getSessionToken(), this::onNotificationsLoaded, NotificationsActivity::logError);
    }

    private void onNotificationsLoaded(String resp) {
        try {
            // A reply without a "notifications" array throws here, before anything is shown or
            // marked read.
            JSONArray notifications = new JSONObject(resp).getJSONArray("notifications");
            // The empty text shows only when the array has no entries.
            emptyText.setVisibility(notifications.length() == 0 ? View.VISIBLE : View.GONE);
            recyclerView.setAdapter(new NotificationsAdapter(notifications));
            // The notifications are marked read after the adapter is built, so this screen still
            // shows the read flags as they came from the fetch.
            ApiClient.markNotificationsRead(getSessionToken(), this::onMarkedRead, NotificationsActivity::logError);
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }
    }

    private void onMarkedRead(String resp) {
        // The reply body is not read, and any success sets the count to 0.
        AppStorage.saveUnreadNotifCount(this, 0);
    }

    private static void logError(VolleyError e) {
        Logger2.error(e.toString());
    }

    /** Rows of {"title","body","read"}. */
    static class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {
        /**
         * The array from the reply, read by position and not changed here.
         */
        private final JSONArray notifications;

        NotificationsAdapter(JSONArray notifications) {
            this.notifications = notifications;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_notification, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            JSONObject notification = notifications.optJSONObject(position);
            // optBoolean gives false when "read" is missing, so such rows count as unread and get
            // the black title.
            boolean read = notification.optBoolean("read");
            holder.title.setText(notification.optString("title"));
            holder.body.setText(notification.optString("body"));
            holder.title.setTextColor(holder.itemView.getResources().getColor(read ? R.color.grey : R.color.black));
        }

        @Override
        public int getItemCount() {
            return notifications.length();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView body;

            ViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.viewholder_notification_title_textView);
                body = itemView.findViewById(R.id.viewholder_notification_body_textView);
            }
        }
    }
}
