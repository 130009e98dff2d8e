package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import messages.FixMessage;

public class AllocationDataHolderTest {

    private static final int ID = app.tagging.FieldTags.ACCOUNT_ID.getTag();
    private static final int DEFAULT = app.tagging.FieldTags.IS_DEFAULT_ACCOUNT.getTag();
    private static final int STATUS = app.tagging.FieldTags.STATUS.getTag();

    @Test
    public void loginAccountsAndPartialUpdate() throws Exception {
        AllocationDataHolder holder = new AllocationDataHolder(FixMessage.parse(
                "8000=A\u0001" + ID + "=U1\u0001" + ID + "=U2\u0001" + DEFAULT + "=1\u0001"));
        assertEquals("U2", holder.getDefaultAccount().getId());
        assertTrue(holder.canSelect(new Account("U1")));

        holder.applyMessage(FixMessage.parse("8000=al\u0001" + ID + "=U1\u0001" + STATUS + "=3\u0001"));

        assertEquals(2, holder.getAccounts().size());
        assertFalse(holder.canSelect(new Account("U1")));
        assertFalse(holder.isSingleAccount());
    }
}
