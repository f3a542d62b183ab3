// Stand-in for the BadgeView library's Badge (q.rorbin.badgeview): a count bubble bound to a view.
package q.rorbin.badgeview;

public interface Badge {

    /** Shows number in the bubble; 0 hides it. */
    Badge setBadgeNumber(int number);

    /** Where on the target the bubble sits, as android.view.Gravity flags. */
    Badge setBadgeGravity(int gravity);
}
