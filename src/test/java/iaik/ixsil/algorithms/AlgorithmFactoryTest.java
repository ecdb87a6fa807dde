/*
 * Checks that AlgorithmFactory maps an algorithm URI to the class configured for it, whose object
 * reports the same URI back. It also checks that an unconfigured URI fails with an
 * AlgorithmFactoryException.
 */
package iaik.ixsil.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.ixsil.exceptions.AlgorithmFactoryException;
import iaik.ixsil.util.URI;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class AlgorithmFactoryTest {
	@Test
	void createsTheConfiguredAlgorithmForItsURI() throws Exception {
		// its key in the shipped algorithm properties needs the ':' escaped
		String uri = "http://www.w3.org/2001/10/xml-exc-c14n#";
		Transform transform = AlgorithmFactory.createFactory().createTransform(new URI(uri));
		assertInstanceOf(TransformImplExclusiveCanonicalXML.class, transform);
		assertEquals(uri, transform.getURI().toString());
	}

	@Test
	void unknownURIFailsWithTheBundleText() throws Exception {
		String uri = "http://example.org/unknown#algorithm";
		AlgorithmFactory factory = AlgorithmFactory.createFactory();
		AlgorithmFactoryException e = assertThrows(AlgorithmFactoryException.class,
				() -> factory.createSignatureAlgorithm(new URI(uri)));
		assertEquals("AlgorithmFactory.02", e.getMessageId());
		// The expected text is the bundle's pattern for this id, with the URI as its argument, so
		// the test fixes the id and the argument but not the wording.
		String text = ResourceBundle.getBundle("exceptionMessages").getString("AlgorithmFactory.02");
		assertEquals(MessageFormat.format(text, uri), e.getMessage());
	}
}
