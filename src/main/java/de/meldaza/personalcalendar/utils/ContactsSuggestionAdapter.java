/*
 * Supplies contact e-mail suggestions to an auto-complete field. Typed text reaches
 * runQueryOnBackgroundThread, which queries e-mail rows whose names or address start with it.
 * newView and bindView then fill each row with name, address and the contact's photo, storing
 * decoded photos in ContactsAutoComplete.contactCache, and convertToString turns the chosen row
 * into field text. Columns are read by index 1, 2 and 3 of ContactsAutoComplete.PROJECTION, so
 * that projection's order has to match these reads.
 */
package de.meldaza.personalcalendar.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;

import unnamed.ResourceIds;
import unnamed.ViewIds;

/**
 * Custom {@link Adapter} for the {@link AutoCompleteTextView} to
 * get contact suggestions.
 */
public final class ContactsSuggestionAdapter extends CursorAdapter implements
	Filterable
{
	@SuppressWarnings("javadoc")
	@Override
	public final CharSequence convertToString(Cursor cursor)
	{
		// Column 1 is followed by column 2 in angle brackets, matching the name and address shown
		// in each row.
		return cursor.getString(1) + " <"
			+ cursor.getString(2)
			+ ">";
	}

	/**
	 * @param context
	 *            The context of the calling {@link Activity}
	 * @param c
	 *            Unused; the adapter starts without a {@link Cursor}
	 * @param autoRequery
	 *            Unused
	 */
	public ContactsSuggestionAdapter(Context context, Cursor c,
		boolean autoRequery)
	{
		// The superclass starts with no cursor, so rows appear only after a filter run returns
		// one; the resolver is kept for those queries.
		super(context, null, false);
		this.resolver = context.getContentResolver();
	}

	@SuppressWarnings("javadoc")
	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		View view =
			LayoutInflater.from(context).inflate(ResourceIds.contactSuggestionItem,
				parent,
				false);

		((TextView) view.findViewById(ViewIds.contactName)).setText(getCursor().getString(1));
		((TextView) view.findViewById(ViewIds.contactEmail)).setText(getCursor().getString(2));

		// Column 3 holds the contact id; the resulting URI both locates the photo and keys the
		// cache.
		Uri contactUri =
			ContentUris.withAppendedId(Contacts.CONTENT_URI,
				cursor.getLong(3));

		InputStream input =
			Contacts.openContactPhotoInputStream(context.getContentResolver(),
				contactUri);
		// A null stream means the contact has no photo, so the default picture is used.
		if (input != null)
		{
			Bitmap contactPicture =
				BitmapFactory.decodeStream(input);

			ContactsAutoComplete.contactCache.put(contactUri,
				contactPicture);

			((ImageView) view.findViewById(ViewIds.contactPicture)).setImageBitmap(contactPicture);
		}
		else
		{
			((ImageView) view.findViewById(ViewIds.contactPicture)).setImageResource(ResourceIds.defaultContactPicture);
		}
		return view;
	}

	/**
	 * Refills a recycled row with the same steps as newView, so changes to one method usually
	 * belong in the other as well.
	 */
	@SuppressWarnings("javadoc")
	@Override
	public final void bindView(View view, Context context, Cursor cursor)
	{
		((TextView) view.findViewById(ViewIds.contactName)).setText(getCursor().getString(1));
		((TextView) view.findViewById(ViewIds.contactEmail)).setText(getCursor().getString(2));

		Uri contactUri =
			ContentUris.withAppendedId(Contacts.CONTENT_URI,
				cursor.getLong(3));

		InputStream input =
			Contacts.openContactPhotoInputStream(context.getContentResolver(),
				contactUri);
		// The else branch matters here, because a recycled row would otherwise keep the previous
		// contact's photo.
		if (input != null)
		{
			Bitmap contactPicture =
				BitmapFactory.decodeStream(input);

			ContactsAutoComplete.contactCache.put(contactUri,
				contactPicture);

			((ImageView) view.findViewById(ViewIds.contactPicture)).setImageBitmap(contactPicture);
		}
		else
		{
			((ImageView) view.findViewById(ViewIds.contactPicture)).setImageResource(ResourceIds.defaultContactPicture);
		}
	}

	@SuppressWarnings("javadoc")
	@Override
	public final Cursor runQueryOnBackgroundThread(CharSequence constraint)
	{
		Cursor cursor = null;
		// A FilterQueryProvider, when set, replaces the built-in query entirely.
		if (getFilterQueryProvider() != null)
		{
			return getFilterQueryProvider().runQuery(constraint);
		}

		StringBuilder where = null;
		String[] selectionArgs = null;

		// A null constraint leaves selection and arguments null, so every e-mail row is returned,
		// sorted by primary display name.
		if (constraint != null)
		{
			String filter = constraint.toString().trim();
			where = new StringBuilder();
			where.append("UPPER(" + Email.DISPLAY_NAME_PRIMARY)
				.append(") GLOB ?");
			where.append(" OR ")
				.append("UPPER(" + Email.DISPLAY_NAME_ALTERNATIVE)
				.append(") GLOB ?");
			where.append(" OR ").append("UPPER(" + Email.ADDRESS)
				.append(") GLOB ?");
			// Each of the three GLOB clauses gets the trimmed, upper-cased text plus "*". Typing "
			// an " therefore matches names or addresses starting with AN in any case. An empty
			// string gives "*", which matches any value, and * or ? typed by the user also act as
			// wildcards.
			selectionArgs =
				new String[]
				{
					filter.toString().toUpperCase() + "*",
					filter.toString().toUpperCase() + "*",
					filter.toString().toUpperCase() + "*"
				};
		}

		cursor =
			this.resolver.query(Email.CONTENT_URI,
				ContactsAutoComplete.PROJECTION,
				(where == null) ? null : where.toString(),
				selectionArgs,
				Email.DISPLAY_NAME_PRIMARY);
		return cursor;
	}

	private final ContentResolver resolver;
}
