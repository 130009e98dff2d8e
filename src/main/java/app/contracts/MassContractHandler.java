/*
 * Routes each heartbeat reply of a mass contract request to a ContractListener. It logs the reply
 * when debugging, then hands it on as a contract section or as error text.
 */
package app.contracts;

import app.tagging.FieldTags;

import contract.TypeGroupSection;

import handlers.HeartbeatCallback;

import utils.Logger2;
import utils.StringUtils;

import messages.FixMessage;

public class MassContractHandler implements HeartbeatCallback {

  public final ContractListener listener;

  public MassContractHandler(ContractListener listener) {
    this.listener = listener;
  }

  @Override
  public void onReply(FixMessage reply) {
    if (Logger2.isDebugEnabled())
      Logger2.debug(StringUtils.concat("MassContractCommand: ", reply));
    // A section type or a company name marks a contract reply. Only replies with neither are
    // checked for error text, and anything else is logged as a warning.
    if (FieldTags.SECTION_TYPE.isPresent(reply.getData()) || FieldTags.COMPANY_NAME.isPresent(reply.getData())) {
      TypeGroupSection group = new TypeGroupSection(reply);
      listener.onContract(group);
    } else {
      if (FieldTags.ERROR_TEXT.isPresent(reply.getData())) {
        listener.onMessage(FieldTags.ERROR_TEXT.read(reply.getData()));
      } else {
        Logger2.warn("can't recognize response [" + reply + "]");
      }
    }
  }
}
