/*
 * Fills the license expiry reminder form. The HTML message is built from the first expiry entry
 * and a click tooltip on the detail button lists every entry. A click on the remind button turns
 * the notice off in the database. If there are no expiry details, the form closes itself and the
 * expire status is cleared.
 */
package kd.bos.license.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.Tips;
import kd.bos.form.control.Button;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.util.LicenseExpireUtil;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.util.CollectionUtils;

public class LicenseExpirePlugin extends AbstractFormPlugin {
	private static final String BAR_REMIND = "bar_remind";
	private static final String BAR_DETAIL = "bar_detail";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		getModel().setValue("title",
				ResManager.loadKDString("许可到期提醒", "LicenseExpirePlugin_0", "bos-license-formplugin", new Object[0]));

		Html control = getView().getControl("message");
		List<Map<String, Object>> data = LicenseExpireUtil.getLicenseExpireDetail();
		// Covers both null and empty. The view is closed and the status is set to false, so this
		// form is not offered again while nothing is near expiry.
		if (CollectionUtils.isEmpty(data)) {
			getView().close();
			LicenseExpireUtil.updateLicenseExpireStatus(false);
			return;
		}
		Map<String, Object> map = data.get(0);
		// Stays a single space when the entry has no expDate, so the message still formats.
		String time = " ";
		Date expDate = (Date) map.get("expDate");
		if (expDate != null) {
			time = DateUtils.formatDate(expDate, new Object[] { "yyyy-MM-dd HH:mm:ss" });
		}
		StringBuilder content = new StringBuilder();
		// %1$s receives the formatted expiry date and %2$s the toExpireDays value of the first
		// entry.
		content.append(String.format(ResManager.loadKDString(
				"<p>尊敬的用户：</p><p>您好，感谢您一直以来对产品的支持，贵公司购买的产品截止日期为%1$s，<font style=\"color:rgb(255,153,51)\">还剩%2$s天</font>到期，为了保证贵公司业务正常运行，请及时续费。</p>",
				"LicenseExpirePlugin_1", "bos-license-formplugin", new Object[0]), new Object[] { time,
				map.get("toExpireDays") }));

		control.setConent(content.toString());
		getView().updateView("title");

		Button detailButton = getView().getControl("bar_detail");
		StringBuilder detailBuilder = new StringBuilder();
		for (Map<?, ?> kv : data) {
			// Parsed through toString, so toExpireDays may be held as a number or a string. A
			// value that is not an integer throws NumberFormatException.
			int days = Integer.parseInt(kv.get("toExpireDays").toString());
			String format = String.format(ResManager.loadKDString("%1$s许可截止日期为%2$s，还有%3$s天到期。\r\n",
					"LicenseExpirePlugin_2", "bos-license-formplugin", new Object[0]), new Object[] { kv.get("name"),
							DateUtils.formatDate((Date) kv.get("expDate"), new Object[] { "yyyy-MM-dd HH:mm:ss" }),
							days });
			detailBuilder.append(format);
		}

		// Shown on click as plain text without an icon, carrying one line per license from the
		// loop above.
		Tips tips = new Tips();
		tips.setShowIcon(false);
		tips.setTriggerType("click");
		tips.setType("text");
		tips.setLink(false);
		tips.setIsConfirm(true);
		LocaleString str = new LocaleString();
		str.setLocaleValue(detailBuilder.toString());
		tips.setContent(str);
		detailButton.addTips(tips);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Button button = getView().getControl(BAR_REMIND);
		button.addClickListener(this);
		button = getView().getControl(BAR_DETAIL);
		button.addClickListener(this);
	}

	public void click(EventObject evt) {
		super.click(evt);
		// The key is lowercased before it is compared with the lowercase constant.
		if (BAR_REMIND.equals(((Button) evt.getSource()).getKey().toLowerCase())) {
			// Clears fopennotice on the row with fid 1 through the basedata route.
			DB.execute(DBRoute.basedata, "update t_lic_expirenotice set fopennotice = 0 where fid = 1");
		}
	}
}
