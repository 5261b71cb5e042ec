package ru.alnelio.kv.livewall.social;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

public class FindOnWeb {
    public static final String FB_PAGE = "fb://page/";
    public static final String HTTP_WWW_FACEBOOK_COM = "http://www.facebook.com/";

    public static void openWeb(Context context, int value) {
        String uri = context.getString(value);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

        context.startActivity(intent);
    }

    public static void wrap(Preference preference, int value) {
        // This is read at wrap time, so a later change to the resource value does not reach this
        // listener.
        final String uri = preference.getContext().getString(value);

        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                preference.getContext().startActivity(intent);
                // Returning true tells the preference framework that the click was handled here.
                return true;
            }
        });
    }

    // Tries the Facebook app first and falls back to the browser
    public static void openFacebook(Context context, int value) {
        String facebookUri = HTTP_WWW_FACEBOOK_COM + context.getString(value);

        try	{
            String fbPageUri = FB_PAGE + context.getString(value);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbPageUri));
            context.startActivity(intent);
        } catch(Exception e){
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUri));
            context.startActivity(intent);
        }
    }

    public static void wrapFacebook(Preference preference, int value) {
        final String groupName = preference.getContext().getString(value);


        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try	{
                    // This uses the same two-step attempt as openFacebook, but the group name was
                    // read once when the listener was attached.
                    String fbPageUri = FB_PAGE + groupName;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbPageUri));
                    preference.getContext().startActivity(intent);
                } catch(Exception e){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(HTTP_WWW_FACEBOOK_COM + groupName));
                    preference.getContext().startActivity(intent);
                }
                return true;
            }
        });
    }
}
