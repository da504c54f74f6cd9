/*
 * Parses one command of the form Name param(value) param(value) and passes the parts to a
 * ProtocolCommand. parse reads a run of letters as the name, then loops over parameter names,
 * parenthesized values and the spaces between them. All methods share one position cursor that
 * only moves forward, so the public helpers only work in parse's order. A syntax error throws
 * RuntimeException carrying the input and the cursor position.
 */
package protocol;

public class CommandParser {
	private String inputString = null;
	private ProtocolCommand command = null;
	private int position = 0;

	public CommandParser(String inputString, ProtocolCommand command) {
		this.inputString = inputString;
		this.command = command;
		position = 0;
	}

	public void parse() throws RuntimeException {
		String name = parseName();
		command.setName(name);

		// Tokens must be separated by spaces, so a name followed directly by something else, such
		// as a digit, throws here; trailing spaces are accepted.
		skipWhiteSpace();
		while (!finished()) {
			parseParam();
			skipWhiteSpace();
		}
	}

	public String parseName() {
		int nameStartPos = position;
		// Empty input or a non-letter first character gives an empty name, which setName then
		// rejects.
		while (!finished() && isLetter(inputString.charAt(position))) {
			position++;
		}
		return inputString.substring(nameStartPos, position);
	}

	public void parseParam() throws RuntimeException {
		String paramName = parseParamName();
		skip('(');
		String paramValue = parseParamValue();
		skip(')');

		command.setParam(paramName, paramValue);
	}

	public void skip(char c) throws RuntimeException {
		if (inputString.charAt(position) == c) {
			position++;
		} else {
			throw new RuntimeException(inputString + "; n=" + position);
		}
	}

	public String parseParamName() throws RuntimeException {
		int paramNameStartPos = position;
		// A name that reaches the end of input before '(' throws; a name that starts right at '('
		// comes back empty.
		while (inputString.charAt(position) != '(') {
			if (isLetter(inputString.charAt(position))) {
				position++;
				if (finished()) {
					throw new RuntimeException(inputString + "; n="
							+ position);
				}
			} else {
				throw new RuntimeException(inputString + "; n=" + position);
			}
		}

		return inputString.substring(paramNameStartPos, position);
	}

	public String parseParamValue() throws RuntimeException {
		String result = "";
		char c;

		if (finished()) {
			throw new RuntimeException(inputString + "; n=" + position);
		}

		// Example: for a\lb) the value is "a|b". The escapes mirror ProtocolCommand.escape, and
		// reaching the end before ')' throws.
		while (inputString.charAt(position) != ')') {
			c = inputString.charAt(position);
			if (c == '\\') {
				position++;
				if (finished()) {
					throw new RuntimeException(inputString + "; n=" + position);
				}
				c = inputString.charAt(position);
				switch (c) {
				case '(':
					result += '(';
					break;
				case ')':
					result += ')';
					break;
				case '\\':
					result += '\\';
					break;
				case 'l':
					result += '|';
					break;
				case 'n':
					result += '\n';
					break;
				case 'r':
					result += '\r';
					break;
				default:
					throw new RuntimeException(inputString + "; n=" + position);
				}
			} else {
				result += c;
			}

			position++;
			if (finished()) {
				throw new RuntimeException(inputString + "; n=" + position);
			}
		}

		return result;
	}

	public void skipWhiteSpace() throws RuntimeException {
		if (finished()) {
			return;
		} else if (!isWhitespace(inputString.charAt(position))) {
			throw new RuntimeException(inputString + "; n=" + position);
		}

		while (!finished() && isWhitespace(inputString.charAt(position))) {
			position++;
		}
	}

	private boolean isLetter(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	private boolean isWhitespace(char c) {
		return c == ' ';
	}

	private boolean finished() {
		return position >= inputString.length();
	}
}
