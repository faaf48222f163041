// Stand-in for the maker's crypto library: opens the vault of a tenant or the main vault.
package com.syratec.crypto.customer.vault;

import java.sql.Connection;
import java.util.function.Supplier;

public final class CustomerVaultProviderFactory {

    private CustomerVaultProviderFactory() {
    }

    /**
     * @return the vault of the tenant, on the database of the given connection
     */
    public static CustomerVaultProvider create(long tenantId, Supplier<Connection> connectionSupplier) {
        return new CustomerVaultProvider(tenantId, connectionSupplier);
    }

    /**
     * @return the main vault, on the database of the given connection
     */
    public static CustomerVaultProvider createMain(Supplier<Connection> connectionSupplier) {
        return new CustomerVaultProvider(null, connectionSupplier);
    }
}
