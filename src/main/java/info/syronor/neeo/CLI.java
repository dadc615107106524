/*
 * Builds a command-line tool: `main` registers the command names and the options each command
 * needs, declares one unflagged command argument plus the flagged options `partner-id`,
 * `configuration-url`, `query` and `page` with JSAP, then parses the arguments. After checking the
 * per-command required options, it dispatches on the command string to a `ConfigurationHandler`
 * method, to a loop over `Partners`, or to an `SRUClient` search whose hits are printed. Any
 * exception ends the process with status 1.
 */
package info.syronor.neeo;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Option;
import com.martiansoftware.jsap.UnflaggedOption;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Application entry class.
 */
public class CLI {
	/**
	 * Used only in the catch block of `main`, to log any failure before the stack trace is
	 * printed.
	 */
	public static Logger logger = Logger.getLogger(CLI.class.getName());

	/**
	 * The arguments handler.
	 */
	public JSAP argumentParser = new JSAP();

	/**
	 * List of the commands
	 */
	protected List<String> commands = new ArrayList<String>();

	/**
	 * Map of the options required by the commands
	 */
	protected Map<String, List<String>> requiredOptions = new HashMap<String, List<String>>();

	/**
	 * Map of the possible options of the commands
	 */
	protected Map<String, List<String>> optionalOptions = new HashMap<String, List<String>>();

	/**
	 * The main entry point.
	 * 
	 * @param args
	 *            The arguments.
	 */
	public static void main(String[] args) {
		// This instance holds the command list and the option maps that `getCommands` and the
		// required-option check read later in `main`.
		CLI cli = new CLI();
		// Created before the arguments are parsed, so it is constructed even when parsing then
		// fails.
		ConfigurationHandler configurationHandler = new ConfigurationHandler(
				ConfigurationHandler.LogType.MAIL);

		// The order of these adds is the order in which `getCommands` lists the commands in the
		// help text.
		cli.commands.add("add-partner");
		cli.commands.add("fetch-configuration");
		cli.commands.add("help");
		cli.commands.add("list-partners");
		cli.commands.add("search");
		cli.commands.add("show-partner");
		cli.commands.add("test-repositories");

		// requiredOptions is checked before a command runs.
		cli.requiredOptions.put("add-partner", Arrays.asList(new String[] {
				"partner-id", "configuration-url" }));
		cli.requiredOptions.put("fetch-configuration",
				Arrays.asList(new String[] { "partner-id" }));
		// `help` and `list-partners` get empty lists, so the check loop runs zero times for them.
		cli.requiredOptions.put("help", new ArrayList<String>());
		cli.requiredOptions.put("list-partners", new ArrayList<String>());
		cli.requiredOptions.put("search", Arrays.asList(new String[] { "query",
				"page" }));
		cli.requiredOptions.put("show-partner",
				Arrays.asList(new String[] { "partner-id" }));
		cli.requiredOptions.put("test-repositories",
				Arrays.asList(new String[] { "partner-id" }));

		try {
			// <command>
			Option optCommand = new UnflaggedOption("command")
					.setStringParser(JSAP.STRING_PARSER).setRequired(
							true)
					.setGreedy(false);
			StringBuffer commandHelp = new StringBuffer(
					"The command. Use one of [");
			// For example, the help reads "The command. Use one of [add-partner |
			// fetch-configuration | help | ...]", with " | " placed only between names.
			String[] commands = cli.getCommands();
			for (int i = 0; i < commands.length; i++) {
				if (i > 0) {
					commandHelp.append(" | ");
				}
				commandHelp.append(commands[i]);
			}
			commandHelp.append("]");
			optCommand.setHelp(commandHelp.toString());
			cli.argumentParser.registerParameter(optCommand);

			// --partner-id | -p <partnerId>
			Option optId = new FlaggedOption("partner-id")
					.setStringParser(JSAP.STRING_PARSER).setRequired(false)
					.setShortFlag('p').setLongFlag("partner-id");
			optId
					.setHelp("The id of the partner. Required for commands 'add-partner','fetch-configuration', 'show-partner' and 'test-repositories'. Example: "
							+ " --partner-id uvt");
			cli.argumentParser.registerParameter(optId);

			// --configuration-url | -u <configurationUrl>
			Option optUrl = new FlaggedOption("configuration-url")
					.setStringParser(JSAP.URL_PARSER).setRequired(false)
					.setShortFlag('u').setLongFlag("configuration-url");
			optUrl
					.setHelp("The URL of a configuration document. Required for command 'add-partner'");
			cli.argumentParser.registerParameter(optUrl);

			// --query | -q <query>
			Option optQuery = new FlaggedOption("query")
					.setStringParser(JSAP.STRING_PARSER).setRequired(false)
					.setShortFlag('q').setLongFlag("query");
			optQuery
					.setHelp("The query. Required for command 'search'. Example: "
							+ " --query \"mods.titleInfo.title=depressive\"");
			cli.argumentParser.registerParameter(optQuery);

			// --page | -n <page>
			Option optPage = new FlaggedOption("page")
					.setStringParser(JSAP.INTEGER_PARSER).setRequired(false)
					.setDefault("1").setShortFlag('n').setLongFlag("page");
			optPage
					.setHelp("Page number. Optional for command 'search'. If omitted, then page 1 is shown. Example: "
							+ " --page=2");
			cli.argumentParser.registerParameter(optPage);

			// The remaining parsed values are read only after this succeeds.
			JSAPResult options = cli.argumentParser.parse(args);
			if (!options.success()) {
				// Show usage
				System.err.println();
				System.err.println("Usage:");
				System.err.println("neeo-config "
						+ cli.argumentParser.getUsage());
				System.err.println(cli.argumentParser.getHelp());
				// Exiting here keeps the code below from reading values out of a failed parse.
				System.exit(1);
			}

			String command = options.getString("command");
			String partnerId = options.getString("partner-id");
			URL configurationUrl = options.getURL("configuration-url");

			// The short aliases used below (ap, fc, lp, sp, tr) have no entry in this map, so
			// `required` is null for them and no option is checked.
			List<String> required = cli.requiredOptions.get(command);
			for (int i = 0; required != null && i < required.size(); i++) {
				if (!options.contains(required.get(i))) {
					throw new IllegalArgumentException("Command '" + command
							+ "' requires the option '" + required.get(i) + "'");
				}
			}
			// Each branch accepts the full command name or, apart from `search`, a two-letter
			// alias.
			if (command.equals("add-partner") || command.equals("ap")) {
				configurationHandler.addPartner(partnerId, configurationUrl);
			} else if (command.equals("fetch-configuration")
					|| command.equals("fc")) {
				// "all" fetches configurations for partners whose status is new, valid or active.
				if (partnerId.equals("all")) {
					Partners partners = Partners.getPartners();
					for (Partner partner : partners.getList()) {
						// Statuses are matched as exact, case-sensitive strings.
						if (partner.getStatus().equals("new")
								|| partner.getStatus().equals("valid")
								|| partner.getStatus().equals("active")) {
							configurationHandler.fetchConfiguration(partner
									.getId());
						}
					}
				} else {
					configurationHandler.fetchConfiguration(partnerId);
				}
			} else if (command.equals("list-partners") || command.equals("lp")) {
				configurationHandler.listPartners();
			} else if (command.equals("search")) {
				// The user counts pages from 1, the query model from 0.
				QueryModel queryModel = new QueryModel(options.getString("query"));
				queryModel.setPage(options.getInt("page") - 1);
				// The client gets an empty list and the search is called with `false` and null;
				// the hit count is printed from the model once it returns.
				Publications publications = new SRUClient(new ArrayList<String>())
						.search(queryModel, false, null);
				System.out.println(queryModel.getNumberOfHits() + " hits");
				for (Publication publication : publications.getPublicationList()) {
					// Each hit is formatted in APA style, and `getValue` yields the text that is
					// printed.
					System.out.println(publication.format(
							Publication.ReferenceStyle.APA).getValue());
				}
			} else if (command.equals("show-partner") || command.equals("sp")) {
				configurationHandler.showPartner(partnerId);
			} else if (command.equals("test-repositories")
					|| command.equals("tr")) {
				if (partnerId.equals("all")) {
					Partners partners = Partners.getPartners();
					for (Partner partner : partners.getList()) {
						// Unlike `fetch-configuration` with "all", partners with status "new" are
						// left out here.
						if (partner.getStatus().equals("valid")
								|| partner.getStatus().equals("active")) {
							configurationHandler.testRepositories(partner
									.getId());
						}
					}
				} else {
					configurationHandler.testRepositories(partnerId);
				}
			} else {
				// Show usage
				System.out.println();
				System.out.println("Usage:");
				System.out
						.println("neeo-config " + cli.argumentParser.getUsage());
				System.out.println(cli.argumentParser.getHelp());
			}
		} catch (Exception e) {
			// Every failure is logged and printed, and the process exits with status 1.
			logger.error(e.toString());
			e.printStackTrace();
			System.exit(1);
		}

	}

	/**
	 * Gets the list of all valid commands.
	 * 
	 * @return The commands.
	 */
	public String[] getCommands() {
		// Copies the command list into a new array in insertion order, so changing the array does
		// not alter `commands`.
		String[] retval = new String[commands.size()];
		for (int i = 0; i < commands.size(); i++) {
			retval[i] = commands.get(i);
		}
		return retval;
	}

}
