import com.mimerio.gcf.fim.FedIdentityMgmt;

/**
 * Example: gets an access token and its user, twice, as a caller that needs the token again would;
 * the second time the stored token comes back.
 * 
 * Usage: GetAccessToken SERVER AUTH_TYPE USER, e.g. aop.test/acct CLI alice (see the README)
 */
public class GetAccessToken {

	public static void main(String[] args) throws Exception {
		String server = args[0];
		FedIdentityMgmt fim = new FedIdentityMgmt();
		for ( int i = 1; i <= 2; i++ ) {
			fim.mutexLock();
			try {
				String token = fim.getAccessToken(server, args[1], args[2]);
				System.out.println("Token " + i + ": " + token);
				System.out.println("User of token " + i + ": " + ( token == null ? null : fim.getAccessTokenUserID(token, server) ));
			} finally {
				fim.mutexUnlock();
			}
		}
	}
}
