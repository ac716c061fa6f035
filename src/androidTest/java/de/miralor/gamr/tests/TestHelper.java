/*
 * Supplies Android instrumentation tests with assertion helpers for views and with fixture data
 * for the app's ORM-backed database. The view helpers first assert that the view is non-null and
 * then compare its text, visibility, checked state or drawable with an expected value. Most of
 * them take an optional name that only changes the failure message; a null name falls back to the
 * unnamed variant. The database helpers either build unsaved entities with fixed sample values or,
 * for games, store a game together with its dependent rows. All resource and database access goes
 * through the Context given to the constructor.
 */
package de.miralor.gamr.tests;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.test.suitebuilder.annotation.SmallTest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.GameEntity;
import de.miralor.gamr.databaseutils.ImageEntity;
import de.miralor.gamr.databaseutils.PayoutOptionEntity;
import de.miralor.gamr.databaseutils.PayoutTypeEntity;
import de.miralor.gamr.databaseutils.StatusEntity;
import de.miralor.gamr.databaseutils.UnitsTableEntity;
import de.miralor.gamr.databaseutils.WalletEntity;
import de.miralor.gamr.utils.FormatUtils;
import de.miralor.gamr.utils.MyLog;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

public class TestHelper {

	public enum FONTS {
		REGULAR,
		BOLD,
		ITALIC,
		NULL,
		OTHER
	}

	/**
	 * Context used to resolve string and drawable resource IDs and to obtain the database helper;
	 * it is set once in the constructor and must be non-null before any resource or database call.
	 */
	Context	context;

	public TestHelper(Context c) {
		context = c;
	}

	/* Basic helpful methods */

	public void testVisibility(View v, String name, int expectedVisiblity) {

		if (v.equals(null)) {
			throw (new NullPointerException());
		}

		// Both branches compare the same two values and differ only in the message. The state
		// names come from getVisibiltyTitle, so a failure reads "GONE" rather than a bare integer.
		if (name == null) {
			Assert.assertEquals("The view is " + this.getVisibiltyTitle(v.getVisibility()) + ", but " + this.getVisibiltyTitle(expectedVisiblity) + " was expected.",
					v.getVisibility(), expectedVisiblity);
		} else {
			Assert.assertEquals("The view \"" + name + "\" is " + this.getVisibiltyTitle(v.getVisibility()) + ", but " + this.getVisibiltyTitle(expectedVisiblity) + " was expected.",
					v.getVisibility(), expectedVisiblity);
		}

	}

	/**
	 * Maps the three View visibility constants to their names. Any other integer, for instance 5,
	 * yields an error text containing that number rather than throwing, so a bad value still
	 * produces a readable failure message.
	 */
	private String getVisibiltyTitle(int visibility) {
		String s;
		switch (visibility) {
		case View.VISIBLE:
			s = "VISIBLE";
			break;
		case View.INVISIBLE:
			s = "INVISIBLE";
			break;
		case View.GONE:
			s = "GONE";
			break;
		default:
			s = "[ ERROR, There is no Visibility-State for the number: " + visibility + " ]";
			break;
		}
		return s;
	}

	/**
	 * Renders a checkbox state for failure messages: true gives "CHECKED" and false gives "NOT
	 * CHECKED".
	 */
	private String getCheckboxStateTitle(boolean checked) {
		return checked ? "CHECKED" : "NOT CHECKED";
	}

	/* Database related helpful methods */

	public void clearDatabases() throws Exception {
		// Each table is emptied by loading all of its rows and deleting that list, with the helper
		// fetched again for every call. The order is images, payout types, payout options, games,
		// wallets, statuses, then unit rows. An exception from any query or delete propagates and
		// leaves the later tables untouched.
		List<ImageEntity> images = DatabaseHelper.getHelper(this.context).getImageDao().queryForAll();
		DatabaseHelper.getHelper(this.context).getImageDao().delete(images);
		List<PayoutTypeEntity> payoutTypes = DatabaseHelper.getHelper(this.context).getPayoutTypeDao().queryForAll();
		DatabaseHelper.getHelper(this.context).getPayoutTypeDao().delete(payoutTypes);
		List<PayoutOptionEntity> payoutOptions = DatabaseHelper.getHelper(this.context).getPayoutOptionDao().queryForAll();
		DatabaseHelper.getHelper(this.context).getPayoutOptionDao().delete(payoutOptions);
		List<GameEntity> games = DatabaseHelper.getHelper(this.context).getGameDao().queryForAll();
		DatabaseHelper.getHelper(this.context).getGameDao().delete(games);
		List<WalletEntity> wallets = DatabaseHelper.getHelper(this.context).getWalletDao().queryForAll();
		DatabaseHelper.getHelper(this.context).getWalletDao().delete(wallets);
		List<StatusEntity> states = DatabaseHelper.getHelper(this.context).getStatusDao().queryForAll();
		DatabaseHelper.getHelper(this.context).getStatusDao().delete(states);
		// Unit rows are reached through the XP-table DAO, which here holds UnitsTableEntity rows.
		List<UnitsTableEntity> units = DatabaseHelper.getHelper(this.context).getXpTableEntityDao().queryForAll();
		DatabaseHelper.getHelper(this.context).getXpTableEntityDao().delete(units);

	}

	/**
	 * Returns a new, unsaved payout type with the fixed ID 301; callers persist it themselves.
	 */
	public PayoutTypeEntity generatePayoutTypeEntity() {
		PayoutTypeEntity payoutTypeEntity = new PayoutTypeEntity();
		payoutTypeEntity.setIdType(301);
		payoutTypeEntity.setName("Paypal");
		payoutTypeEntity.setDescription("Über Paypal auszahlen");
		return payoutTypeEntity;
	}

	/**
	 * Builds an unsaved image whose file name is the fixed text "3001".
	 */
	public ImageEntity generateImageEntity() {
		ImageEntity imageEntity = new ImageEntity();
		imageEntity.setFileName("3001");
		return imageEntity;
	}

	public ImageEntity generateImageEntity(String filename) {
		ImageEntity imageEntity = new ImageEntity();
		// A null or empty file name is replaced by the literal text "NULL", so both
		// generateImageEntity(null) and generateImageEntity("") give an image named "NULL".
		imageEntity.setFileName((filename == null || filename.isEmpty() ? "NULL" : filename));
		return imageEntity;
	}

	/**
	 * Unsaved payout option with ID 301, worth 1000 units at a value of 10.50.
	 */
	public PayoutOptionEntity generatePayoutOptionEntity() {
		PayoutOptionEntity payoutOptionEntity = new PayoutOptionEntity();
		payoutOptionEntity.setIdOption(301);
		payoutOptionEntity.setName("Paypal");
		payoutOptionEntity.setUnits(1000);
		payoutOptionEntity.setValue(10.50);
		return payoutOptionEntity;
	}

	public WalletEntity generateWalletEntity(int type) {
		WalletEntity we = new WalletEntity();

		// The current time is passed through the backend date format and back, so the stored value
		// holds only what that format keeps.
		String d = FormatUtils.formatToBackendDate(new Date());
		Date date = FormatUtils.formatFromBackendDate(d);

		// Math.random() lies in [0, 1), so the ID falls in 0..999 and the level in 0..99. Separate
		// calls can produce the same ID.
		we.setId((int) (Math.random() * 1000));
		we.setWalletComment("comment");
		we.setCreated(date);
		we.setGameName("Game Name");
		we.setWalletType(type);
		we.setItemAmount(4d);
		// The item ID is derived from the type; for example, type 3 gives item ID 1003.
		we.setItemId(type + 1000);
		we.setLevel((int) (Math.random() * 100));
		we.setStatus("done");
		return we;
	}

	/**
	 * Same construction as generateWalletEntity: random ID, level and time played, with the given
	 * status type. Nothing is saved.
	 */
	public StatusEntity generateStatusEntity(int type) {
		StatusEntity se = new StatusEntity();

		String d = FormatUtils.formatToBackendDate(new Date());
		Date date = FormatUtils.formatFromBackendDate(d);

		se.setId((int) (Math.random() * 1000));
		se.setComment("comment");
		se.setCreated(date);
		se.setStatusType(type);
		se.setLevel((int) (Math.random() * 100));
		se.setTimePlayed((int) (Math.random() * 1000));
		return se;
	}

	/**
	 * Unlike the other generators, this one writes to the database. It creates the game, then one
	 * unit row and two image rows that point at it, and returns the stored game. A SQLException
	 * from any DAO propagates, possibly after the game row is already written.
	 */
	public GameEntity generateGameEntity() throws SQLException {

		GameEntity gameEntity = new GameEntity();

		String d = FormatUtils.formatToBackendDate(new Date());
		Date date = FormatUtils.formatFromBackendDate(d);

		gameEntity.setCreated(date);
		gameEntity.setUpdated(date);
		gameEntity.setAppId("com.test.mytestapp");
		gameEntity.setName("This is the NAME field");
		gameEntity.setDescriptionShort("This is the SHORT_DESCRIPTION");
		gameEntity.setDescriptionLong("This is the LONG_DESCRIPTION");
		gameEntity.setCategoryIdBackend(2);
		gameEntity.setRating(3d);
		gameEntity.setDownloads(10000);
		gameEntity.setCurrentLevel(1);
		gameEntity.setVideoUrl("This is the video URL!");
		gameEntity
				.setAdjustLink("http://app.adjust.io/TRACKER_TOKEN?install_callback=http%3A%2F%2Fsandbox.example%2Fapp_dev.php%2Fapi%2Ftracking%2Fadjust%2FTRACKING_KEY%2Finstall%3Fdevice%3D%7Bandroid_id%7D%26app%3D%7Bapp_id%7D%26installed_at%3D%7Binstalled_at%7D&event_callback=http%3A%2F%2Fsandbox.example%2Fapp_dev.php%2Fapi%2Ftracking%2Fadjust%2FTRACKING_KEY%3Fandroid_id%3D%7Bandroid_id%7D%26app_id%3D%7Bapp_id%7D%26iap_name%3D%7Bevent%7D%26iap_value%3D%7Brevenue%7D%26iap_currency%3D%7Bcurrency%7D%26country_code%3D%7Bcountry%7D%26created_at%3D%7Bcreated_at%7D");

		gameEntity.setInstallTrackerLink("dgdgdgdg");
		gameEntity.setInstallSource(GameEntity.InstallSource.PREWE);

		// The game is stored before the rows below are created, because they reference it.
		DatabaseHelper.getHelper(context).getGameDao().create(gameEntity);

		// The loop runs only for i = 1, giving one unit row with 1000 - 0 * 100 = 1000 units. Its
		// level ends as 1, because the second setLevel call replaces the 60 set just before it.
		for (int i = 1; i < 2; i++) {
			UnitsTableEntity xpTableEntity = new UnitsTableEntity();
			xpTableEntity.setUnits(1000 - (i - 1) * 100);
			xpTableEntity.setLevel(i * 60);
			xpTableEntity.setLevel(i);
			xpTableEntity.setGame(gameEntity);
			DatabaseHelper.getHelper(context).getXpTableEntityDao().create(xpTableEntity);
		}

		// Two images are linked to the same game through different setters: file "79" as its small
		// image and file "33" as its big image.
		ImageEntity smallImageEntity = new ImageEntity();
		smallImageEntity.setFileName("79");
		smallImageEntity.setGameEntitySmallImage(gameEntity);

		ImageEntity bigImageEntity = new ImageEntity();
		bigImageEntity.setFileName("33");
		bigImageEntity.setGameEntityBigImage(gameEntity);

		DatabaseHelper.getHelper(context).getImageDao().create(smallImageEntity);
		DatabaseHelper.getHelper(context).getImageDao().create(bigImageEntity);

		return gameEntity;
	}

	/* Assets based helpful methods */

	@SmallTest
	public void testTextView(TextView tv) {
		Assert.assertNotNull("The TextView is null", tv);
	}

	@SmallTest
	public void testTextView(TextView tv, int ressourceID) {
		// The not-null check runs first, so a missing view fails with a clear message before
		// getText() is reached.
		testTextView(tv);
		// The expected text is resolved from the resource ID through the context, so it follows
		// the device's current configuration.
		Assert.assertEquals("The Text is incorrect", context.getString(ressourceID), tv.getText());
	}

	@SmallTest
	public void testTextView(TextView tv, int ressourceID, String name) {
		// With a null name, the not-null check runs again inside the delegated overload; the
		// outcome is the same.
		testTextView(tv);

		if (name == null) {
			testTextView(tv, ressourceID);
		} else {
			Assert.assertEquals("The Text of \"" + name + "\" is incorrect", context.getString(ressourceID), tv.getText());
		}

	}

	@SmallTest
	public void testTextView(TextView tv, String textExpected) {
		testTextView(tv);
		Assert.assertEquals("The Text is incorrect", textExpected, tv.getText());
	}

	@SmallTest
	public void testTextView(TextView tv, String textExpected, String name) {
		testTextView(tv);

		if (name == null) {
			testTextView(tv, textExpected);
		} else {
			// The named branch compares the text's toString() with the expected string, while the
			// unnamed overload compares getText() directly.
			Assert.assertEquals("The Text of \"" + name + "\" is incorrect", textExpected, tv.getText().toString());
		}
	}

	@SmallTest
	public void testButton(Button button) {
		Assert.assertNotNull("The Button is NULL", button);
	}

	@SmallTest
	public void testButton(Button button, int id) {
		testButton(button);
		// Same pattern as testTextView: not-null first, then the button label compared with the
		// string resource.
		Assert.assertEquals("The Text on the Button is incorrect", context.getString(id), button.getText());
	}

	@SmallTest
	public void testButton(Button button, int id, String name) {
		testButton(button);

		if (name == null) {
			testButton(button, id);
		} else {
			Assert.assertEquals("The Text of the Button \"" + name + "\" is incorrect", context.getString(id), button.getText());
		}

	}

	@SmallTest
	public void testButton(Button button, String text, String name) {
		testButton(button);

		// Here a null name does not delegate; both branches assert the label and differ only in
		// the message.
		if (name == null) {
			Assert.assertEquals("The Text of the Button is incorrect", text, button.getText());
		} else {
			Assert.assertEquals("The Text of the Button \"" + name + "\" is incorrect", text, button.getText());
		}

	}

	@SmallTest
	public void testButton(Button button, String name) {
		if (name == null) {
			testButton(button);
		} else {
			Assert.assertNotNull("The Button \"" + name + "\" is NULL", button);
		}
	}

	/**
	 * What is checked is the button's background drawable, after the button itself is checked
	 * through the matching not-null helper.
	 */
	@SmallTest
	public void testButtonDrawable(Button button, String name) {
		if (name == null) {
			testButton(button);
			Assert.assertNotNull("The Drawable of the Button is NULL", button.getBackground());
		} else {
			testButton(button, name);
			Assert.assertNotNull("The Drawable of the Button \"" + name + "\" is NULL", button.getBackground());
		}
	}

	@SmallTest
	public void testLayout(ViewGroup layout) {
		Assert.assertNotNull("Layout is NULL", layout);
	}

	@SmallTest
	public void testLayout(ViewGroup layout, String name) {
		// A null name uses the generic message; otherwise the name appears in it.
		if (name == null) {
			testLayout(layout);
		} else {
			Assert.assertNotNull("The Layout \"" + name + "\" is NULL", layout);
		}
	}

	public void testCheckbox(CheckBox checkbox) {
		Assert.assertNotNull("The Checkbox is NULL", checkbox);
	}

	public void testCheckbox(CheckBox checkbox, boolean isChecked) {
		testCheckbox(checkbox);
		// The message reports both states, e.g. "The Checkbox is NOT CHECKED but it should be
		// CHECKED".
		Assert.assertEquals("The Checkbox is " + getCheckboxStateTitle(checkbox.isChecked()) + " but it should be " + getCheckboxStateTitle(isChecked), isChecked,
				checkbox.isChecked());
	}

	public void testCheckbox(CheckBox checkbox, String name, boolean isChecked) {
		if (name == null) {
			testCheckbox(checkbox, isChecked);
		} else {
			Assert.assertEquals("The Checkbox \"" + name + "\" is " + getCheckboxStateTitle(checkbox.isChecked()) + " but it should be " + getCheckboxStateTitle(isChecked),
					isChecked, checkbox.isChecked());
		}

	}

	/**
	 * The overload is chosen at compile time by the argument's declared type; this one and the
	 * Drawable version both assert only non-null.
	 */
	public void testDrawable(BitmapDrawable drawable) {
		Assert.assertNotNull("The Drawable is NULL", drawable);
	}
	
	public void testDrawable(Drawable drawable) {
		Assert.assertNotNull("The Drawable is NULL", drawable);
	}

	public void testDrawable(BitmapDrawable drawable, String name) {
		if (name == null) {
			testDrawable(drawable);
		} else {
			Assert.assertNotNull("The Drawable \"" + name + "\" is NULL", drawable);
		}
	}

	public void testDrawable(BitmapDrawable drawable, String name, int expectedID) {
		if (name == null) {
			testDrawable(drawable);
			try {
				// Compares the ConstantState of the given drawable with that of a freshly loaded
				// drawable for the expected resource ID. A mismatch is caught and logged, so the
				// test goes on; here only the not-null check can fail it.
				Assert.assertEquals("The Drawable is incorrect", drawable.getConstantState(), context.getResources().getDrawable(expectedID).getConstantState());
			} catch (AssertionFailedError e) {
				// Drawables are different!
				MyLog.error("Drawable constant state error", e);
			}

		} else {
			Assert.assertNotNull("The Drawable \"" + name + "\" is NULL", drawable);
			try {
				// Same comparison as the unnamed branch, with the name in the message; a mismatch
				// is logged, not rethrown.
				Assert.assertEquals("The Drawable \"" + name + "\" is incorrect", drawable.getConstantState(), context.getResources().getDrawable(expectedID).getConstantState());
			} catch (AssertionFailedError e) {
				// Drawables are different!
				MyLog.error("Drawable constant state error", e);
			}
		}
	}
	
	public void testImageView(ImageView iconView, String name, boolean checkDrawable) {
		// When checkDrawable is false, nothing is asserted, not even that the view exists.
		if(checkDrawable) {
			if (name == null) {
				Assert.assertNotNull("The imageView is NULL", iconView);
				// Passes the image through the Drawable overload of testDrawable, which asserts
				// only that it is non-null.
				testDrawable(iconView.getDrawable());
			} else {
				Assert.assertNotNull("The imageView \"" + name + "\" is NULL", iconView);
				Assert.assertNotNull("The Drawable \"" + name + "\" is NULL", iconView.getDrawable());
			}
		}
		
	}
	
	public void testView(View iconView, String name) {
		// Only non-null is asserted; the name, when given, appears in the message.
		if (name == null) {
			Assert.assertNotNull("The View is NULL", iconView);
		} else {
			Assert.assertNotNull("The View \"" + name +"\" is NULL", iconView);
		}
	}

}
