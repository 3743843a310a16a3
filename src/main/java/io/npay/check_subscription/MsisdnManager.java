/*
 * Reads one stored MSISDN from the local user_credentials table through NPayQueryHandler and
 * returns it, or null when the table has no rows.
 */
package io.npay.check_subscription;

import android.content.Context;
import android.database.Cursor;

import io.npay.db_conn.NPayQueryHandler;

public class MsisdnManager {

    public static String getMsisdn(Context ctx){

        NPayQueryHandler npayQueryHandler = new NPayQueryHandler(ctx);

        String msisdn = null;
        Cursor msisdn_query = npayQueryHandler.select("SELECT msisdn FROM user_credentials LIMIT 1");

        // With zero rows the result stays null.
        if (msisdn_query.getCount() > 0){
            msisdn = msisdn_query.getString(0);
        }
        // Closes the cursor on both the empty and non-empty paths before returning.
        msisdn_query.close();

        return msisdn;
    }
}
