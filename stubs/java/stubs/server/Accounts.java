// Stands in for the operator SIP server's account store: servicecode,user,password,balance[,media config] per line of a CSV file.
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class Accounts {
	public static final class Account {
		public final String serviceCode, user, password, balance;
		/** The media configuration sent in the settings reply; its keyword picks the call's media session. */
		public final String media;

		Account(String[] f) {
			serviceCode = f[0].trim();
			user = f[1].trim();
			password = f[2].trim();
			balance = f[3].trim();
			media = f.length > 4 ? f[4].trim() : "udp:001:ccxxx:16:151";
		}
	}

	final List<Account> list = new ArrayList<Account>();

	/** Loads stubs/accounts.csv from the working directory (the project root). */
	public static Accounts load() throws IOException { return load(new File("stubs/accounts.csv")); }

	public static Accounts load(File csv) throws IOException {
		Accounts a = new Accounts();
		for (String line : Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8))
			if (line.split(",").length >= 4)
				a.list.add(new Account(line.split(",")));
		return a;
	}

	/** The account of this user, or null. */
	public Account user(String user) {
		for (Account a : list)
			if (a.user.equals(user))
				return a;
		return null;
	}

	/** The accounts of this service code. */
	public List<Account> service(String code) {
		List<Account> r = new ArrayList<Account>();
		for (Account a : list)
			if (a.serviceCode.equals(code))
				r.add(a);
		return r;
	}
}
