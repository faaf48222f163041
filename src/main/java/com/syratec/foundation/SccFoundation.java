package com.syratec.foundation;

import org.springframework.context.annotation.ImportResource;

/**
 * Imports the SCC foundation Spring configuration.
 */
@ImportResource("classpath:com/syratec/foundation/config/foundation-config.xml")
public class SccFoundation {
}
