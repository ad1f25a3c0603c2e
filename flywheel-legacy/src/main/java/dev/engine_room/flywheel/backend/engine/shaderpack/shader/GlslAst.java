/*
 * Wraps a parsed GLSL translation unit and offers queries and in-place edits on it. The
 * constructor first scans the raw tokens to find the #version number and to collect comment text,
 * then parses the source with the shared parser. Queries read the root's node and identifier
 * indexes. Edits parse snippets against this tree's root so the new nodes join those indexes.
 * Comment text lives outside the tree and is appended whenever source() or body() prints it, and
 * inject(String, …) merges the other source's comments in the same order as its declarations.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack.shader;

import io.github.douira.glsl_transformer.GLSLLexer;
import io.github.douira.glsl_transformer.ast.data.ChildNodeList;
import io.github.douira.glsl_transformer.ast.node.Identifier;
import io.github.douira.glsl_transformer.ast.node.TranslationUnit;
import io.github.douira.glsl_transformer.ast.node.Version;
import io.github.douira.glsl_transformer.ast.node.abstract_node.ASTNode;
import io.github.douira.glsl_transformer.ast.node.declaration.DeclarationMember;
import io.github.douira.glsl_transformer.ast.node.declaration.TypeAndInitDeclaration;
import io.github.douira.glsl_transformer.ast.node.expression.Expression;
import io.github.douira.glsl_transformer.ast.node.expression.ReferenceExpression;
import io.github.douira.glsl_transformer.ast.node.expression.binary.AssignmentExpression;
import io.github.douira.glsl_transformer.ast.node.expression.unary.FunctionCallExpression;
import io.github.douira.glsl_transformer.ast.node.external_declaration.DeclarationExternalDeclaration;
import io.github.douira.glsl_transformer.ast.node.external_declaration.ExtensionDirective;
import io.github.douira.glsl_transformer.ast.node.external_declaration.ExternalDeclaration;
import io.github.douira.glsl_transformer.ast.node.external_declaration.FunctionDefinition;
import io.github.douira.glsl_transformer.ast.node.statement.CompoundStatement;
import io.github.douira.glsl_transformer.ast.node.statement.Statement;
import io.github.douira.glsl_transformer.ast.node.type.initializer.ExpressionInitializer;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.StorageQualifier;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.TypeQualifier;
import io.github.douira.glsl_transformer.ast.node.type.specifier.FunctionPrototype;
import io.github.douira.glsl_transformer.ast.print.ASTPrinter;
import io.github.douira.glsl_transformer.ast.query.RootSupplier;
import io.github.douira.glsl_transformer.ast.query.match.Matcher;
import io.github.douira.glsl_transformer.ast.transform.ASTInjectionPoint;
import io.github.douira.glsl_transformer.ast.transform.ASTParser;
import io.github.douira.glsl_transformer.token_filter.TokenChannel;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.antlr.v4.runtime.Token;

/**
 * A parsed GLSL translation unit with helpers for querying and editing it. Source comments are
 * collected separately and appended when the tree is printed.
 */
public final class GlslAst {
	/**
	 * One parser is shared by every instance, and each constructor overwrites its lexer version.
	 * Snippets parsed later therefore use the version of the most recently constructed tree.
	 */
	private static final ASTParser PARSER = new ASTParser();

	public final TranslationUnit tree;
	private String comments;

	/**
	 * Makes one lexer pass before parsing. The version stays Version.latest when no #version token
	 * appears, and each collected comment is followed by a newline.
	 */
	private GlslAst(String source) {
		GLSLLexer scanner = GlslSourceLexer.create(source);
		Version version = Version.latest;
		boolean nextVersion = false;
		StringBuilder trivia = null;
		for (Token token = scanner.nextToken(); token.getType() != Token.EOF; token = scanner.nextToken()) {
			// NR_VERSION is the lexer's #version keyword token; the next default-channel token is the version number
			if (token.getType() == GLSLLexer.NR_VERSION) nextVersion = true;
			else if (nextVersion && token.getChannel() == TokenChannel.DEFAULT.ordinal()) {
				// Clearing the flag means only the first default-channel token after the keyword
				// is read as the number, so whitespace or comment tokens in between are skipped.
				version = Version.fromToken(token);
				nextVersion = false;
			}
			if (token.getChannel() == TokenChannel.COMMENTS.ordinal()) {
				if (trivia == null) trivia = new StringBuilder();
				// Copies the comment's exact source range; stop index is inclusive, so a token at
				// 10..14 becomes substring 10 to 15.
				trivia.append(source, token.getStartIndex(), token.getStopIndex() + 1).append('\n');
			}
		}
		// Must happen before parseTranslationUnit so the tree is lexed with the detected version.
		PARSER.getLexer().version = version;
		tree = PARSER.parseTranslationUnit(RootSupplier.DEFAULT, source);
		// An empty string when there were no comments, so source() still ends in a single newline.
		this.comments = trivia == null ? "" : trivia.toString();
	}

	/** Preprocesses and immediately parses one complete source. */
	public static GlslAst parse(String source) { return preprocessed(GlslPreprocessor.preprocess(source)); }

	/** Parses source that has already been preprocessed. */
	public static GlslAst preprocessed(String preprocessed) { return new GlslAst(preprocessed); }

	/**
	 * Only nodes registered in the root's index are returned, which is why snippets are parsed
	 * against tree.getRoot().
	 */
	public <N extends ASTNode> Stream<N> nodes(Class<N> type) { return tree.getRoot().nodeIndex.getStream(type); }

	/**
	 * Only top-level declarations are returned; declarations inside function bodies are never
	 * reached because just the translation unit's direct children are streamed.
	 */
	public Stream<TypeAndInitDeclaration> globals() {
		return tree.getChildren().stream()
				.filter(DeclarationExternalDeclaration.class::isInstance).map(DeclarationExternalDeclaration.class::cast)
				.map(DeclarationExternalDeclaration::getDeclaration)
				.filter(TypeAndInitDeclaration.class::isInstance).map(TypeAndInitDeclaration.class::cast);
	}

	/**
	 * True for any occurrence, declarations included.
	 */
	public boolean has(String identifier) {
		return tree.getRoot().identifierIndex.getStream(identifier).findAny().isPresent();
	}

	/**
	 * Unlike has, counts only uses, meaning identifiers whose parent is a ReferenceExpression.
	 */
	public boolean references(String identifier) {
		return tree.getRoot().identifierIndex.getStream(identifier)
				.anyMatch(node -> node.getParent() instanceof ReferenceExpression);
	}

	/**
	 * Requires exactly one definition with that name. Both zero and two or more throw, so
	 * overloads sharing a name also fail.
	 */
	public FunctionDefinition function(String name) {
		FunctionDefinition result = null;
		for (FunctionDefinition function : tree.getRoot().nodeIndex.get(FunctionDefinition.class)) {
			if (!function.getFunctionPrototype().getName().getName().equals(name)) continue;
			if (result != null) throw new UnsupportedOperationException("Expected one GLSL function: " + name);
			result = function;
		}
		if (result != null) return result;
		throw new UnsupportedOperationException("Expected one GLSL function: " + name);
	}

	/**
	 * Calls whose function name is null are skipped rather than compared.
	 */
	public Stream<FunctionCallExpression> calls(String name) {
		return nodes(FunctionCallExpression.class)
				.filter(call -> call.getFunctionName() != null && call.getFunctionName().getName().equals(name));
	}

	/**
	 * The left side is parsed as an expression pattern for assignment targets. Declarations,
	 * however, match only by exact name and only with an expression initializer, so a pattern like
	 * "a.x" can only find plain assignments.
	 */
	public List<Assignment> assignments(String left) {
		Matcher<Expression> pattern = new Matcher<>(PARSER.parseExpression(RootSupplier.DEFAULT, left));
		return Stream.concat(
				nodes(AssignmentExpression.class).filter(assignment -> pattern.matches(assignment.getLeft())).map(Assignment::new),
				nodes(DeclarationMember.class)
						.filter(member -> member.getName().getName().equals(left)
								&& member.getInitializer() instanceof ExpressionInitializer)
						.map(Assignment::new)
		).toList();
	}

	/**
	 * True when some occurrence of the identifier lies under the given node.
	 */
	public boolean within(ASTNode scope, String identifier) {
		return tree.getRoot().identifierIndex.getStream(identifier).anyMatch(node -> node.hasAncestor(scope));
	}

	/**
	 * Renames every prototype and call site with the old name, leaving other identifiers that
	 * share it untouched, unlike rename.
	 */
	public void renameFunction(String from, String to) {
		for (FunctionPrototype prototype : tree.getRoot().nodeIndex.get(FunctionPrototype.class)) if (prototype.getName().getName().equals(from)) prototype.getName().setName(to);
		for (FunctionCallExpression call : tree.getRoot().nodeIndex.get(FunctionCallExpression.class)) {
			Identifier name = call.getFunctionName();
			if (name != null && name.getName().equals(from)) name.setName(to);
		}
	}

	/** Renames identifiers in the tree; the collected comment text is not touched. */
	public void rename(String from, String to) { tree.getRoot().rename(from, to); }

	/** Replaces references to each name with the parsed replacement expression. */
	public void replaceReferences(Map<String, String> substitutions) {
		// Each pair is applied in the map's iteration order, one pass over the tree per entry.
		substitutions.forEach((from, to) -> tree.getRoot().replaceReferenceExpressions(PARSER, from, to));
	}

	/**
	 * When required, an empty match list throws. Each match gets its own freshly parsed
	 * replacement, so no node is shared between positions.
	 */
	public void replaceExpression(String from, String to, boolean required) {
		List<? extends Expression> matches = expressions(from);
		if (required && matches.isEmpty()) throw new UnsupportedOperationException("GLSL expression contract changed: " + from);
		matches.forEach(expression -> expression.replaceByAndDelete(expression(to)));
	}

	public List<? extends Expression> expressions(String pattern) {
		Matcher<Expression> matcher = new Matcher<>(PARSER.parseExpression(RootSupplier.DEFAULT, pattern));
		// The pattern's node class narrows the index lookup before full matching.
		return nodes(matcher.getPatternClass()).filter(matcher::matches).toList();
	}

	/**
	 * Parsing against this root registers the results in this tree's indexes.
	 */
	public Expression expression(String source) { return PARSER.parseExpression(tree.getRoot(), source); }
	public ExternalDeclaration declaration(String source) { return PARSER.parseExternalDeclaration(tree.getRoot(), source); }
	public Statement statement(String source) { return PARSER.parseStatement(tree.getRoot(), source); }

	/**
	 * Wraps the text in braces to parse it as one block, then moves its statements one at a time.
	 * Inserting "a=1; b=2;" at index 0 puts a at 0 and b at 1. The emptied wrapper is then
	 * unregistered from the indexes.
	 */
	private void insertStatements(CompoundStatement target, int index, String statements) {
		CompoundStatement parsed = (CompoundStatement) PARSER.parseStatement(tree.getRoot(), "{" + statements + "}");
		ChildNodeList<Statement> children = parsed.getStatements();
		while (!children.isEmpty()) {
			Statement child = children.getFirst();
			child.detach();
			target.getStatements().add(index++, child);
		}
		parsed.unregisterSubtree();
	}

	/**
	 * Depends on function("main"), so it throws unless exactly one main exists.
	 */
	public void prependMain(String statements) { insertStatements(function("main").getBody(), 0, statements); }
	public void appendMain(String statements) { CompoundStatement body = function("main").getBody(); insertStatements(body, body.getStatements().size(), statements); }
	public void insertBefore(Statement anchor, String statements) { insert(anchor, statements, false); }
	public void insertAfter(Statement anchor, String statements) { insert(anchor, statements, true); }

	/**
	 * Inside a block, the new statements are spliced next to the anchor's index. Otherwise the
	 * anchor is replaced by a new block and re-added first (after) or last (before), so the new
	 * statements land on the requested side.
	 */
	private void insert(Statement anchor, String statements, boolean after) {
		if (anchor.getParent() instanceof CompoundStatement parent) {
			insertStatements(parent, parent.getStatements().indexOf(anchor) + (after ? 1 : 0), statements);
			return;
		}
		CompoundStatement parsed = (CompoundStatement) statement("{" + statements + "}");
		anchor.replaceBy(parsed);
		parsed.getStatements().add(after ? 0 : parsed.getStatements().size(), anchor);
	}

	public void prepend(String source) { inject(source, ASTInjectionPoint.BEFORE_DECLARATIONS); }
	public void append(String source) { inject(source, ASTInjectionPoint.END); }

	private void inject(String source, ASTInjectionPoint point) {
		// The injected text goes through preprocess and parse before its declarations are moved.
		GlslAst other = parse(source);
		inject(other, point, declaration -> true);
		// Comments follow the declarations: appended for END, prefixed for every other point.
		comments = point == ASTInjectionPoint.END ? comments + other.comments : other.comments + comments;
	}

	/** Moves the selected declarations of another tree into this one without copying or reparsing them. */
	public void inject(GlslAst source, ASTInjectionPoint point, Predicate<ExternalDeclaration> selector) {
		// Moved declarations are detached from the source tree. The loop index advances only on
		// rejected ones because detach shifts later children down, and target advances so moved
		// declarations keep their order.
		ChildNodeList<ExternalDeclaration> children = source.tree.getChildren();
		int target = point.getInjectionIndex(tree);
		for (int i = 0; i < children.size();) {
			ExternalDeclaration declaration = children.get(i);
			if (!selector.test(declaration)) { i++; continue; }
			declaration.detach();
			tree.getChildren().add(target++, declaration);
		}
	}

	/**
	 * Injected before everything else as a required extension.
	 */
	public void extension(String extension) { tree.parseAndInjectNode(PARSER, ASTInjectionPoint.BEFORE_ALL, "#extension " + extension + " : require\n"); }

	/**
	 * Prints the whole tree, then the collected comments after a newline.
	 */
	public String source() { return print(tree) + "\n" + comments; }
	/**
	 * Prints every top-level node except extension directives, followed by the comments;
	 * extensions() prints only those directives.
	 */
	public String body() {
		return tree.getChildren().stream().filter(node -> !(node instanceof ExtensionDirective))
				.map(GlslAst::print).collect(Collectors.joining("\n")) + "\n" + comments;
	}
	public String extensions() {
		return tree.getChildren().stream().filter(ExtensionDirective.class::isInstance)
				.map(GlslAst::print).collect(Collectors.joining("\n")) + "\n";
	}

	public static String print(ASTNode node) { return ASTPrinter.printIndented(node); }

	public static boolean matches(Expression expression, String pattern) {
		// The pattern is parsed with the default root, so nothing is registered in this tree.
		return new Matcher<>(PARSER.parseExpression(RootSupplier.DEFAULT, pattern)).matches(expression);
	}

	/** Whether the declaration's type qualifier contains the given storage qualifier. */
	public static boolean storage(TypeAndInitDeclaration declaration, StorageQualifier.StorageType storage) {
		return storage(declaration.getType().getTypeQualifier(), storage);
	}

	/**
	 * A null qualifier yields false.
	 */
	public static boolean storage(TypeQualifier qualifier, StorageQualifier.StorageType storage) {
		return qualifier != null && qualifier.getParts().stream()
				.anyMatch(part -> part instanceof StorageQualifier item && item.storageType == storage);
	}

	/** A GLSL global or local assignment, independent of declaration vs ordinary assignment. */
	public record Assignment(ASTNode node) {
		public boolean declared() { return node instanceof DeclarationMember; }
		/**
		 * Assumes the node is an AssignmentExpression or a DeclarationMember with an expression
		 * initializer, as assignments() returns; any other node fails the cast.
		 */
		public Expression value() {
			return node instanceof AssignmentExpression assignment
					? assignment.getRight()
					: ((ExpressionInitializer) ((DeclarationMember) node).getInitializer()).getExpression();
		}
		public void value(Expression replacement) {
			if (node instanceof AssignmentExpression assignment) assignment.setRight(replacement);
			else ((ExpressionInitializer) ((DeclarationMember) node).getInitializer()).setExpression(replacement);
		}
		/**
		 * The enclosing statement can serve as the anchor for insertBefore or insertAfter.
		 */
		public Statement statement() { return node.getAncestor(Statement.class); }
	}
}
