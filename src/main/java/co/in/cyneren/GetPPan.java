/*
 * Command-line entry point taking four arguments (PAN, result type, key, captcha code). It checks
 * the key against a value derived from today's date and, only for result type "991", prints the
 * PAN lookup result; any failure prints just the exception message.
 */
package co.in.cyneren;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GetPPan {

	private static final int PANindex = 0;
	private static final int PageCodeindex = 1;
	private static final int TimeCodeindex = 2;
	private static final int CapCodeindex = 3;
	private static final int TOTAL_ARGS_COUNT = 4;

	public static void main(String[] args) {
		try {
			if (args.length < TOTAL_ARGS_COUNT)
				throw new Exception("Invalid Number of arguments");
			
			String panNumber = args[PANindex];
			String resultType = args[PageCodeindex];
			String pKey = args[TimeCodeindex];
			String captchaCode = args[CapCodeindex];

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyddMM");
			String dateTime = simpleDateFormat.format(new Date());

			// The key is the date as year, day and month digits, read as a number and multiplied
			// by 87.37, then printed with at most three decimals in the default locale; e.g.
			// 12345678 gives "1078641886.86", so the caller must send exactly that text on the
			// same day.
			double pkeyToMatch = Double.parseDouble(dateTime) * 87.37;

			DecimalFormat decimalFormat = new DecimalFormat("#.###");
			String pkeyReceived  = decimalFormat.format(pkeyToMatch);

			if(!pKey.equals(pkeyReceived)){
				throw new Exception("UnAuthorised Access!");
			}

			PanDetails panDetails = new PanDetails(panNumber);
			String result = "";
			if (resultType.equals("991")) {
				result = panDetails.getPanDetails(captchaCode);
			} else {
				result = "UnAuthorised Access !";
			}
			System.out.print(result);

		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}

	}

}
