/*
 * Shows a list of web sessions, each row with a title built from two session values and a subtitle
 * giving the login time. Each bind parses the session's UTC timestamp and reformats it in the
 * device time zone. If parsing fails, the error is logged and the subtitle is not set.
 */
package com.tortanor.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixroto.kandy.api.services.j.WebSessionInfo;
import com.talsatix.R;
import com.talsatix.log.LogManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class WebSessionAdapter extends RecyclerView.Adapter {
    private final String tag = WebSessionAdapter.class.getSimpleName();
    private Context context;
    private List<WebSessionInfo> sessions;

    /**
     * Keeps the caller's list itself rather than a copy, so changes to it appear after the adapter
     * is notified.
     */
    public WebSessionAdapter(Context context, List<WebSessionInfo> items) {
        this.context = context;
        this.sessions = items;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        WebSessionAdapter.WebSessionViewHolder sessionViewHolder = (WebSessionAdapter.WebSessionViewHolder) holder;
        WebSessionInfo session = this.sessions.get(position);
        String loginText = String.format(this.context.getString(R.string.web_sessions_title),
                session.c(), session.d());
        sessionViewHolder.titleView.setText(loginText);

        // Session times arrive in UTC and are shown in the device's time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // parse reads a match from the start of the string, so extra text after the seconds,
            // such as fractions or a zone suffix, is ignored; a string that does not match at the
            // start throws ParseException.
            Date date = dateFormat.parse(session.e());

            // The output shows the short weekday, the day of the month, the short month name, the
            // year and 24-hour time, using the default locale's names.
            SimpleDateFormat outputFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm");
            outputFormat.setTimeZone(TimeZone.getDefault());

            String dateOut = outputFormat.format(date);
            String loggedText = String.format(this.context.getString(R.string.web_sessions_logged_in_text), dateOut);
            sessionViewHolder.subtitleView.setText(loggedText);
        } catch (ParseException e) {
            // The subtitle keeps whatever text the recycled view already held.
            LogManager.logger.debug(this.tag + ":onBindViewHolder: ParseException error " + e.getLocalizedMessage());
        }
    }

    @Override
    public int getItemCount() {
        return this.sessions.size();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.web_session_list_item, parent, false);
        return new WebSessionAdapter.WebSessionViewHolder(view);
    }

    /**
     * Static, so holders keep no reference to the adapter.
     */
    public static final class WebSessionViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView titleView;
        private TextView subtitleView;

        public WebSessionViewHolder(View itemView) {
            super(itemView);
            this.iconView = (ImageView) itemView.findViewById(R.id.iv_session_icon);
            this.titleView = (TextView) itemView.findViewById(R.id.tv_session_title);
            this.subtitleView = (TextView) itemView.findViewById(R.id.tv_session_subtitle);
        }
    }
}
