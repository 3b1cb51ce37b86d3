package com.calranex.product.monitor.ep.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	private DateUtil() {
	}
	/**
	 * 时间-〉时间数字
	 * @param date
	 * @return
	 */
    public static Long date2Long(Date date) {
    	// A new formatter is made on each call because SimpleDateFormat instances are not
    	// thread-safe.
    	SimpleDateFormat sf=new SimpleDateFormat("yyyyMMddHHmmss");
		// Stays -1 if formatting fails. Otherwise the digits follow the default time zone, e.g.
		// 2017-05-31 09:36:19 gives 20170531093619.
		Long longDate = -1L;
		try {
			String sd = sf.format(date);
			longDate = Long.parseLong(sd);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return longDate;
    }
    //日期+days天，返回yyyyMMdd
    public static String convertData(Date date,int days) {
    	SimpleDateFormat sf=new SimpleDateFormat("yyyyMMdd");
		// 24L makes the product long. With int, days=30 would need 2,592,000,000 ms and overflow.
		// A null date throws here, before the try.
		Date newDate = new Date(date.getTime()+days*24L*60*60*1000);
		String ret = "";
		try {
			ret = sf.format(newDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
    }


	/**
	 * 日期字符串->日期数字
	 * @param date
	 * @param sf
	 * @return
	 */
    public static Long date2Long(String date,SimpleDateFormat sf) {
      // Only ParseException is caught, so a null string still throws.
      SimpleDateFormat toLongFormart=new SimpleDateFormat("yyyyMMddHHmmss");
      long longDate = -1;
      try {
          Date dd = sf.parse(date);
          String sd = toLongFormart.format(dd);
          longDate = Long.parseLong(sd);
      } catch (ParseException e) {
          e.printStackTrace();
      }
      return longDate;
    }

	/**
	 * 毫秒时间--〉日期数字
	 * @param date
	 * @return
	 */
    public static Long date2Long(long date) {
      SimpleDateFormat toLongFormart=new SimpleDateFormat("yyyyMMddHHmmss");
      long longDate = -1;
      try {
          // The instant is rendered in the default time zone.
          Date dd = new Date(date);
          String sd = toLongFormart.format(dd);
          longDate = Long.parseLong(sd);

      } catch (Exception e) {
          e.printStackTrace();
      }
      return longDate;
    }
	/**
	 * 日期数字-->日期字符串
	 * @param date
	 * @param sf
	 * @return
	 */
	public static String long2StringDate(long date, SimpleDateFormat sf) {
		String ret = null;
		SimpleDateFormat toLongFormart=new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			// The formatter is lenient by default, so 20170532000000 rolls over to June 1. Returns
			// null on a parse failure.
			Date longDate = toLongFormart.parse(String.valueOf(date));
			// DateFormat.format(Object) accepts a Number and treats it as epoch milliseconds.
			ret = sf.format(longDate.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ret;	}
	/**
	 * 日期数字-->日期字符串
	 * @param date
	 * @param sf
	 * @return
	 */
	public static String long2StringDate(String date, SimpleDateFormat sf) {
		String ret = null;
		try {
			// Non-numeric input throws NumberFormatException, which is caught, so this returns
			// null.
			long sDate = Long.parseLong(date);
			ret =  long2StringDate(sDate,sf);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;	
	}
    /**
     * 日期数字--〉时间
     * @param date
     * @return
     */
    public static Date long2Date1(long date) {
      SimpleDateFormat toLongFormart=new SimpleDateFormat("yyyyMMddHHmmss");
      Date longDate = null;
      try {
          longDate = toLongFormart.parse(String.valueOf(date));
      } catch (ParseException e) {
          e.printStackTrace();
      }
      return longDate;
    }

    /**
     * 日期数字--〉时间
     * @param date
     * @return
     */
    public static Date long2Date(String date) {
      SimpleDateFormat toLongFormart=new SimpleDateFormat("yyyyMMddHHmmss");
      Date longDate = null;
      try {
          longDate = toLongFormart.parse(date);
      } catch (ParseException e) {
          e.printStackTrace();
      }
      return longDate;
    }

    /**
     * 时间-->日期字符串
     * @param date
     * @return
     */
    public static String formatDate(Date date) {
      SimpleDateFormat sf=new SimpleDateFormat("yyyy-MM-dd");
      String sd = null;
      try {
        sd = sf.format(date);
      }catch (Exception e) {
        e.printStackTrace();
      }
      return sd ;
    }
    /**
     * 字符串--〉时间
     * yyyy-MM-dd HH:mm:ss
     * 
     * @param date
     * @return
     */
	public static Date string2Date(String date) {
		Date rtDate = null;
		try {
			SimpleDateFormat formart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			rtDate = formart.parse(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rtDate;
	}
	/**
	 * 按指定格式将字符串转为时间
	 * @param date
	 * @param formatPatten
	 * @return
	 */
    public static Date string2Date(String date,String formatPatten) {
		Date rtDate = null;
        try {
            // An invalid pattern throws IllegalArgumentException here, which is caught, so this
            // returns null.
            SimpleDateFormat format = new SimpleDateFormat(formatPatten);
            rtDate = format.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rtDate;
	}
	/**
	 * 毫秒时间-->ES时间
	 * The instant as a Date, which carries no zone: a document holding it is written as epoch
	 * milliseconds, so the stored time reads the same whatever the zone of the JVM or of the node.
	 * @param time epoch milliseconds
	 * @return
	 */
	public static Date getZoneDate(long time) {
		return new Date(time);
	}
	/**
	 * Appends the painless statement that sets an ES time field to the instant, in the same epoch
	 * millisecond form as getZoneDate gives a document, e.g. ctx._source.closeTime=1496195779100L;
	 * @param sb
	 * @param field
	 * @param time epoch milliseconds
	 */
	public static void getZoneScript(StringBuffer sb, String field, long time) {
		sb.append("ctx._source.").append(field).append("=").append(getZoneDate(time).getTime()).append("L;");
	}
  public static void main(String[] args) {
    long time = 1496195779100L;
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(time);
    // Prints the day count of the month before the instant's month.
    c.add(Calendar.MONTH,-1);
    System.out.println(c.getActualMaximum(Calendar.DAY_OF_MONTH));
  }
}
