/*
 * Checks and records the device's payment credentials in the local user_credentials table, using
 * NPayDeviceInfo for identifiers and NPayQueryHandler for SQL. getSdkKey decides whether the
 * stored row still matches the current IMSI and, when it does not, hands off to getCommonData.
 * getCommonData either inserts a new row, when an MSISDN is already known, or starts a remote
 * header request through getExtraCredentials and returns false. hasValidCredentials separately
 * reports whether a row holds a user id, MSISDN and mobile token.
 */
package io.npay.user_credentials;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import io.npay.custom_view.NPayCustomView;
import io.npay.db_conn.NPayQueryHandler;
import io.npay.resources.NPayConstants;
import io.npay.resources.NPayDeviceInfo;

public class NPayUserCredentials {
	private Context context;
	private Context contextQueryHandler;
	private Context contextWebView;
	private NPayQueryHandler qh;
	private NPayDeviceInfo deviceInfo;
	private NPayProcessHandler processHandler;
	private NPayCustomView cv;
	
	/**
	 * Class Builder
	 * @param context
	 * @param contextQueryHandler
	 * @param contextWebView
	 * @param processHandler
	 * @param cv
	 */
	public NPayUserCredentials (Context context, Context contextQueryHandler, Context contextWebView, NPayProcessHandler processHandler, NPayCustomView cv)
	{
		this.context = context;
		this.contextQueryHandler = contextQueryHandler;
		this.contextWebView = contextWebView;
		// Queries run against the query-handler context, while device identifiers are read through
		// the main context.
		this.qh = new NPayQueryHandler(this.contextQueryHandler);
		this.deviceInfo = new NPayDeviceInfo(this.context);
		this.processHandler = processHandler;
		this.cv = cv;
	}
	
	/**
	 * Leaves contextWebView, processHandler and cv null, so any path reaching getExtraCredentials
	 * from this instance passes nulls to NPayParseCredentialsJson.
	 */
	public NPayUserCredentials (Context context, Context contextQueryHandler)
	{
		this.context = context;
		this.contextQueryHandler = contextQueryHandler;
		this.qh = new NPayQueryHandler(this.contextQueryHandler);
		this.deviceInfo = new NPayDeviceInfo(this.context);
	}
	
	/**
	 * Get user credentials from the database
	 */
	public boolean getSdkKey()
	{
		String sdk_key = deviceInfo.getSdkKey();
		// Only the row with id 1 is consulted; the IMSI in column 1 is compared below.
		Cursor findCredencial = qh.select("SELECT sdk_key, imsi FROM user_credentials WHERE id = 1");
		if (findCredencial.getCount() <= 0)
		{
			/* If user credentials don't exist, insert them to the database */
			findCredencial.close();
			// The result is whatever getCommonData reports, so this is false when no MSISDN is
			// known yet.
			return getCommonData(sdk_key);
		}
		else
		{
			
			String imsi = deviceInfo.getIMSI();
			if (findCredencial.getString(1).equals(imsi))
			{
				findCredencial.close();
				return true;
			}
			else
			{
				// A stored IMSI that differs from the device's means another SIM, so the stored
				// credentials are dropped, the cached MSISDN cleared, and the data collected again.
				findCredencial.close();
				qh.update("DELETE FROM user_credentials");
				deviceInfo.setMsisdn("");
				return getCommonData(sdk_key);
			}
		}
	}
	
	/**
	 * Returns true only when a row was inserted; false means the credentials now depend on the
	 * asynchronous header request.
	 */
	public boolean getCommonData (String sdk_key)
	{
		String imei = deviceInfo.getIMEI();
		String imsi = deviceInfo.getIMSI();
		String msisdn = deviceInfo.getMSISDN();
		if (msisdn.length() > 0)
		{
			// The new row starts with registered set to 0; each value is escaped by quote.
			String values = "INSERT INTO user_credentials (sdk_key, imei, imsi, msisdn, registered) VALUES("
					+ quote(sdk_key) + ", "
					+ quote(imei) + ","
					+ quote(imsi) + ","
					+ quote(msisdn) + ", 0)";
		
			qh.insert(values);
			return true;
		}
		else
		{
			// With no MSISDN nothing is inserted here.
			getExtraCredentials(NPayConstants.HEADERS);
			return false;
		}
	}
	
	/**
	 * String.valueOf turns null into the text null before escaping, and sqlEscapeString wraps the
	 * value in single quotes and doubles inner ones, so a'b becomes 'a''b'.
	 */
	private static String quote(String value)
	{
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	public void getExtraCredentials (int process)
	{
		// A new parser is built on each call, sharing this object's query handler.
		NPayParseCredentialsJson pcj = new NPayParseCredentialsJson (contextWebView, qh, processHandler, cv);
		pcj.setRequestJSon(process);
	}
	
	/**
	 * Method that validate if nPay user has valid credentials
	 */
	public boolean hasValidCredentials()
	{
		Cursor getValidCredentials = qh.select("SELECT id_user_npay, msisdn, token_mobile FROM user_credentials LIMIT 1");
		// Zero rows gives a count of 0 and returns false.
		if (getValidCredentials.getCount() != 1)
		{
			getValidCredentials.close();
			return false;
		}
		String id_customer = getValidCredentials.getString(0);
		String msisdn = getValidCredentials.getString(1);
		String mobile_account_token = getValidCredentials.getString(2);
		getValidCredentials.close();
		// Null columns are treated as empty, so a missing user id, MSISDN or token makes the
		// credentials invalid.
		id_customer = (id_customer == null) ? "" : id_customer;
		msisdn = (msisdn == null) ? "" : msisdn;
		mobile_account_token = (mobile_account_token == null) ? "" : mobile_account_token;
		if (id_customer.length() == 0 || msisdn.length() == 0 || mobile_account_token.length() == 0)
			return false;
		return true;
	}
}
