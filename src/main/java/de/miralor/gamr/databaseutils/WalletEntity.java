/*
 * Represents one wallet transaction, such as a reward, bonus, cashback, payout or affiliate
 * credit, as an ORMLite row that also appears in the feed. The integer type drives every display
 * method: getTitle, getComment, getIconImageEntity and getIconResource each switch on it and read
 * from whichever linked game, payout type or affiliate user that type carries. Payout rows also
 * use status to pick one of three state texts.
 */
package de.miralor.gamr.databaseutils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.miralor.gamr.R;
import de.miralor.gamr.utils.data.AppManager;

import java.io.Serializable;
import java.util.Date;

/**
 * Implements the Wallet Entity that is used for the wallet and feed fragments.
 */
@DatabaseTable
public class WalletEntity implements Serializable, FeedEntity
{
	//Constants for column names
	public static final String C_AFFILIATE_USER_ENTITY = "affiliateUserEntity";
	public static final String C_PAYOUT_TYPE_ENTITY = "payoutTypeEntity";
	public static final String C_PAYOUT_OPTION_ENTITY = "payoutOptionEntity";
	public static final String C_COMMENT = "comment";
    public static final String C_LEVEL = "level";
    public static final String C_TYPE = "type";
    public static final String C_SPENT_AMOUNT = "spentAmount";
    public static final String C_ITEM_AMOUNT = "itemAmount";
    public static final String C_GAME_NAME = "gameName";
    public static final String C_STATUS = "status";
    public static final String C_ITEM_NAME = "itemName";
    public static final String C_GAME_ENTITY = "gameEntity";
    public static final String C_ITEM_ID = "itemid";
    public static final String C_APP_ID = "appId";
    
    //Payout Types
    public static final int TYPE_REWARD=1;
    public static final int TYPE_BONUS=2;
    public static final int TYPE_PAYOUT=3;    
    /**
     * Type values are persisted in the type column, so changing a number reinterprets existing
     * rows.
     */
    public static final int TYPE_CASHBACK_FIRST=6;
    public static final int TYPE_CASHBACK_OTHER=5;
    public static final int TYPE_CASHBACK_PARTNER=4;
    public static final int TYPE_START_BONUS = 7;
    public static final int TYPE_SURPRISE = 8;
    public static final int TYPE_REWARD_MY_APP = 9;
    public static final int TYPE_AFFILIATE = 10;
    
    //Payout states
    public static final String PAYOUT_DONE = "done";
    /**
     * Compared case-sensitively with equals in getComment.
     */
    public static final String PAYOUT_PENDING = "pending";
    public static final String PAYOUT_UNVERIFIED = "unverified";    

    private final static long serialVersionUID = 1L;
	
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    
	@DatabaseField(columnName = "created")
	private Date created;

	@DatabaseField(columnName = "updated")
	private Date updated;
	
	@DatabaseField(columnName = C_GAME_NAME)
    private String gameName;    
	
	@DatabaseField(columnName = C_COMMENT)
    private String comment;

    @DatabaseField(columnName = C_STATUS)
    private String status;
    
    /**
     * unique=true puts a uniqueness constraint on itemId, so inserting a second row with the same
     * itemId makes the DAO throw SQLException.
     */
    @DatabaseField(columnName = C_ITEM_ID, unique=true)
    private int itemId;
    
    @DatabaseField(columnName = C_ITEM_NAME)
    private String itemName;
    
    @DatabaseField(columnName = C_ITEM_AMOUNT)
    private double itemAmount;
    
    /**
     * Like the other foreign fields, nullable with foreignAutoRefresh; which link is set depends
     * on type, as the display methods show.
     */
    @DatabaseField(columnName = C_GAME_ENTITY, canBeNull=true, foreign = true, foreignAutoRefresh = true)
    private GameEntity gameEntity;
    
    @DatabaseField(columnName = C_LEVEL)
    private int level;
    
    @DatabaseField(columnName = C_SPENT_AMOUNT)
    private double spentAmount;
    
    @DatabaseField(columnName = C_PAYOUT_TYPE_ENTITY, canBeNull=true, foreign = true, foreignAutoRefresh = true)
    private PayoutTypeEntity payoutTypeEntity;
    
    @DatabaseField(columnName = C_PAYOUT_OPTION_ENTITY, canBeNull=true, foreign = true, foreignAutoRefresh = true)
    private PayoutOptionEntity payoutOptionEntity;
    
    @DatabaseField(columnName = C_TYPE)
    private int type;
    
    @DatabaseField(columnName = C_APP_ID)
    private String appId;
    
    /**
     * Written only through setAffiliateUser and read by the affiliate branches of getTitle and
     * getIconImageEntity.
     */
    @DatabaseField(columnName = C_AFFILIATE_USER_ENTITY, canBeNull=true, foreign = true, foreignAutoRefresh = true)
    private GamrUser affiliateUser;
    
    /**
     * Gets the referenced GameEntity of this wallet entity
     * @return GameEntity
     */
    public GameEntity getGameEntity()
    {
    	return gameEntity;
    }

    /**
     * Sets the GameEntity reference of this wallet entity
     * @param g the GameEntity to assign this wallet entity to
     */
    public void setGameEntity(GameEntity g)
    {
    	this.gameEntity=g;
    }
    
	@Override
	public int getId() {
		return id;
	}
	@Override
	public void setId(int id) {
		this.id=id;
	}
	@Override
	public Date getCreated() {
		return created;
	}

	@Override
	public void setCreated(Date created) {
		this.created=created;
	}

	@Override
	public Date getUpdated() {
		return updated;
	}

	@Override
	public void setUpdated(Date updated) {
		this.updated=updated;
	}
    public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	@Override
    public String getTitle(Resources res)
    {
    	String result = null;
    	// Returns null for any type not listed. Reward and cashback types need gameEntity and
    	// affiliate needs affiliateUser, otherwise NullPointerException. For affiliate the parts
    	// are comment, then the of string, then the nickname, joined with no added spaces, so any
    	// spacing must come from the strings.
    	switch(type) {
    	case WalletEntity.TYPE_REWARD:
    	case WalletEntity.TYPE_CASHBACK_PARTNER:
    	case WalletEntity.TYPE_CASHBACK_OTHER:
    	case WalletEntity.TYPE_CASHBACK_FIRST:
    		result = gameEntity.getName();
    		break;
    	case WalletEntity.TYPE_BONUS:
    	case WalletEntity.TYPE_START_BONUS:
    	case WalletEntity.TYPE_SURPRISE:
    		result = comment;
    		break;
    	case WalletEntity.TYPE_PAYOUT:
    		result = res.getString(R.string.fragment_feed_payout);
    		break;
    	case WalletEntity.TYPE_REWARD_MY_APP:
    		// My-app rewards use the stored gameName text instead of a linked game.
    		result = gameName;
    		break;
    	case WalletEntity.TYPE_AFFILIATE:
    		result = comment + res.getString(R.string.of) + affiliateUser.getNickname();
    		break;
    	}
    	return result;
    }

    @Override
    public String getComment(Resources res)
    {
    	String result;
    	switch(type) {    	
    	case WalletEntity.TYPE_BONUS:
    	case WalletEntity.TYPE_SURPRISE:
    	case WalletEntity.TYPE_START_BONUS:
    	case WalletEntity.TYPE_AFFILIATE:
    		result= res.getString(R.string.fragment_wallet_wallet_bonus_header_comment);
    		break;
    	case WalletEntity.TYPE_PAYOUT:
            // status is dereferenced directly, so a payout row needs a non-null status; any value
            // other than the three constants falls back to the bonus header text.
            if(status.equals(PAYOUT_DONE))
            {
            	result= res.getString(R.string.fragment_feed_payout_done);
            }
            else if(status.equals(PAYOUT_PENDING))
            {
            	result= res.getString(R.string.fragment_feed_payout_pending);
            }
            else if(status.equals(PAYOUT_UNVERIFIED))
            {
            	result= res.getString(R.string.fragment_feed_payout_unverified);
            }
            else
            	result= res.getString(R.string.fragment_wallet_wallet_bonus_header_comment);
    		break;    		
    		
 	   	case WalletEntity.TYPE_REWARD:
    		result=res.getString(R.string.fragment_feed_game_level_up);
    		break;
 	   	case WalletEntity.TYPE_REWARD_MY_APP:
 	   		result= res.getString(R.string.fragment_feed_wallet_my_app_completed);
 	   		break;
    	case WalletEntity.TYPE_CASHBACK_PARTNER:
    	case WalletEntity.TYPE_CASHBACK_OTHER:
    	case WalletEntity.TYPE_CASHBACK_FIRST:
    		result= res.getString(R.string.fragment_feed_wallet_cashback_header_comment);
    		break;
    	// Any type outside the listed constants, including 0 on an instance whose type was never
    	// set, gets the default wallet comment.
    	default:
    		 result=res.getString(R.string.fragment_feed_wallet_comment_default); 
    	}
		return result;
    }

	@Override
	public Type getType() {
		return Type.WALLET;
	}

	@Override
	public ImageEntity getIconImageEntity() {
		ImageEntity result = null;
    	// Payout needs payoutTypeEntity just as reward, cashback and affiliate need their links,
    	// otherwise NullPointerException; bonus, start bonus, surprise and my-app rows return
    	// null.
    	switch(type) {
    	case WalletEntity.TYPE_REWARD:
    	case WalletEntity.TYPE_CASHBACK_PARTNER:
    	case WalletEntity.TYPE_CASHBACK_OTHER:
    	case WalletEntity.TYPE_CASHBACK_FIRST:
    		result = gameEntity.getSmallImage();
    		break;
    	case WalletEntity.TYPE_AFFILIATE:
    		result = affiliateUser.getProfilePicture();
    		break;
    	case WalletEntity.TYPE_PAYOUT:
    		result = payoutTypeEntity.getTypeImage();
    		break;
    	}
		return result;
	}

	@Override
	public int getIconResource(Resources res) {
		int result = R.drawable.icon;
    	switch(type) {    	
    	case WalletEntity.TYPE_REWARD_MY_APP:
    		// 0 is not a valid resource id; every other type gets R.drawable.icon.
    		result = 0;
    		break;
    	}
		return result;
	}

	@Override
	public Drawable getIconDrawable(Context c) {
		// Looks up the installed app's icon by the stored appId for every type and returns
		// whatever AppManager gives back.
		return AppManager.getInstalledAppIcon(c, appId);
	}
	
	/**
	 * Returns the raw stored comment, whereas getComment(Resources) returns text chosen by type.
	 */
	public String getWalletComment() {
		return comment;
	}

	public void setWalletComment(String comment) {
		this.comment = comment;
	}
    
    public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	
	 public double getItemAmount() {
			return itemAmount;
	}

	public void setItemAmount(double itemAmount) {
			this.itemAmount = itemAmount;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
    
    public int getWalletType() {
		return type;
	}

	/**
	 * Accepts any int; values outside the TYPE_ constants reach the fallback branches of the
	 * display methods.
	 */
	public void setWalletType(int walletType) {
		this.type = walletType;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
	
	public double getSpentAmount()
	{
		return spentAmount;
	}
	
	public void setSpentAmount(double amount)
	{
		this.spentAmount=amount;
	}
    
    public PayoutTypeEntity getPayoutTypeEntity() {
		return payoutTypeEntity;
	}

	public void setPayoutTypeEntity(PayoutTypeEntity payoutTypeEntity) {
		this.payoutTypeEntity = payoutTypeEntity;
	}

	public PayoutOptionEntity getPayoutOptionEntity() {
		return payoutOptionEntity;
	}

	public void setPayoutOptionEntity(PayoutOptionEntity payoutOptionEntity) {
		this.payoutOptionEntity = payoutOptionEntity;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		WalletEntity that = (WalletEntity) o;
		// Compares content only; id, updated, spentAmount, appId and the payout and affiliate
		// links are ignored. Double.compare treats NaN as equal to NaN and 0.0 as different from
		// -0.0. created must be non-null on this object.
		return Double.compare(that.itemAmount, itemAmount) == 0 &&
				itemId == that.itemId &&
				level == that.level &&
				type == that.type &&
				(comment != null ? comment.equals(that.comment) : that.comment == null) &&
				created.equals(that.created) &&
				(gameEntity != null ? gameEntity.equals(that.gameEntity) : that.gameEntity == null) &&
				(gameName != null ? gameName.equals(that.gameName) : that.gameName == null) &&
				(itemName != null ? itemName.equals(that.itemName) : that.itemName == null) &&
				(status != null ? status.equals(that.status) : that.status == null);
	}

	@Override
	public int hashCode() {
		int result;
		long temp;
		// Uses the same fields as equals; the double is folded by XOR-ing the high and low 32 bits
		// of its bit pattern, the same result as Double.hashCode.
		result = created.hashCode();
		result = 31 * result + type;
		result = 31 * result + level;
		result = 31 * result + (gameName != null ? gameName.hashCode() : 0);
		result = 31 * result + (comment != null ? comment.hashCode() : 0);
		result = 31 * result + (status != null ? status.hashCode() : 0);
		result = 31 * result + itemId;
		result = 31 * result + (itemName != null ? itemName.hashCode() : 0);
		temp = Double.doubleToLongBits(itemAmount);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (gameEntity != null ? gameEntity.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "WalletEntity{" +
				"id=" + id +
				", created=" + created +
				", type=" + type +
				", level=" + level +
				", gameName='" + gameName + '\'' +
				", comment='" + comment + '\'' +
				", status='" + status + '\'' +
				", itemId=" + itemId +
				", itemName='" + itemName + '\'' +
				", itemAmount=" + itemAmount +
				", gameEntity=" + gameEntity +
				'}';
	}

	public void setAffiliateUser(GamrUser gamrUser) {
		this.affiliateUser=gamrUser;
	}
}
