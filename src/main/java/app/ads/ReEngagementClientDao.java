/*
 * Writes re_engagement_client rows through one insert statement, compiled at construction and
 * reused, and deletes rows by _id. Optional fields are bound as NULL when they are absent.
 */
package app.ads;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calldorado.android.db.dao.ReEngagementClient;

public class ReEngagementClientDao {

	private static final String dbTag = ReEngagementClientDao.class.getSimpleName();
	private SQLiteDatabase db;
	private SQLiteStatement insertStatement;
	private static final String INSERT = "insert into re_engagement_client (_id, deep_link, message, image, image_id, start_date, end_date) values (?, ?, ?, ?, ?, ?, ?)";

	public ReEngagementClientDao(SQLiteDatabase db) {
		this.db = db;
		this.insertStatement = db.compileStatement(INSERT);
	}

	public final long insert(ReEngagementClient reEngagement) {
		reEngagement.toString();
		this.insertStatement.clearBindings();
		// The caller supplies _id; bindString throws IllegalArgumentException when given null.
		this.insertStatement.bindString(1, reEngagement.getId());
		// An unset deep link or message is stored as NULL, so the server's value shows through.
		if(reEngagement.getDeepLink()!=null){
			this.insertStatement.bindString(2, reEngagement.getDeepLink());
		}else{
			this.insertStatement.bindNull(2);
		}
		if(reEngagement.getMessage()!=null){
			this.insertStatement.bindString(3, reEngagement.getMessage());
		}else{
			this.insertStatement.bindNull(3);
		}
		byte[] imagebyte = reEngagement.getImage();
		// An empty byte array is stored as NULL, the same as a missing image.
		if(imagebyte!=null&&imagebyte.length>0){
			this.insertStatement.bindBlob(4, imagebyte);
		}else{
			this.insertStatement.bindNull(4);
		}
		// image_id is always bound, even when no image bytes are stored.
		this.insertStatement.bindLong(5, reEngagement.getImageId());
		// dates at the Long.MIN_VALUE / Long.MAX_VALUE sentinels are stored as NULL
		if(reEngagement.getStartDate().getTime()==Long.MIN_VALUE){
			this.insertStatement.bindNull(6);
		}else{
			this.insertStatement.bindLong(6, reEngagement.getStartDate().getTime());
		}
		if(reEngagement.getEndDate().getTime()==Long.MAX_VALUE){
			this.insertStatement.bindNull(7);
		}else{
			this.insertStatement.bindLong(7, reEngagement.getEndDate().getTime());
		}
		return this.insertStatement.executeInsert();
	}

	public final int deleteById(final String id) {
		// The id is passed as a bound argument, and the method returns the number of rows removed,
		// which is 0 when none match.
		return this.db.delete("re_engagement_client",
				"_id=?", new String[]{id});
	}

}
